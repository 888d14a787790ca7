/*
 * Installs versions from a local StubServer into a fresh temporary folder and runs the resulting
 * launch. The profile is ISOLATED, so its game folder is profiles/alex under that root. The tests
 * cover the manifest listing, a full install followed by two launches, a sha1 mismatch, a cancel
 * on the second check, and the directory rules.
 */
package io.valrinia.core

import io.valrinia.contracts.GameDirectoryMode
import io.valrinia.contracts.Profile
import io.valrinia.stubs.StubServer
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MinecraftGameTest {
    private val stub = StubServer().start()
    private val root = Files.createTempDirectory("minecraft")
    private val directories = MinecraftDirectories(root.toString())
    private val game = MinecraftGame(directories, stub.manifestUrl)
    private val profile = Profile("alex", "Alex", GameDirectoryMode.ISOLATED)

    @After
    fun stop() = stub.close()

    @Test
    fun versionsListWhatTheManifestServes() =
        assertEquals(listOf("1.21.4" to "release", "25w02a" to "snapshot"), game.versions().map { it.id to it.type })

    @Test
    fun installPutsThisSystemsFilesInPlaceAndLaunchJoinsTheTarget() {
        val progress = mutableListOf<String>()
        // Installs the first manifest entry with a checkCancel that never throws, collecting every
        // progress message.
        val installation = game.install(profile, game.versions().first(), "0.2.1", {}) { progress += it }
        assertTrue(Files.isRegularFile(root.resolve("versions/1.21.4/1.21.4.json")))
        assertTrue(Files.isRegularFile(root.resolve("versions/1.21.4/1.21.4.jar")))
        assertTrue(Files.isRegularFile(root.resolve("libraries/org/jetbrains/kotlin/kotlin-stdlib/${KotlinVersion.CURRENT}/kotlin-stdlib-${KotlinVersion.CURRENT}.jar")))
        assertFalse(Files.exists(root.resolve("libraries/elsewhere")))
        assertEquals("Minecraft 1.21.4 está listo.", progress.last())
        val gameDirectory = root.resolve("profiles/alex")
        assertTrue(Files.isDirectory(gameDirectory))

        val account = MinecraftSession(MinecraftAccount("0123456789abcdef0123456789abcdef", "Steve", Instant.now().plusSeconds(60)), "token")
        val process = installation.launch(account, ServerTarget("play.example", 25570))
        // The asserts below read the launched arguments back from logs/latest.log in the game
        // folder.
        assertEquals(0, process.waitFor())
        val log = Files.readString(gameDirectory.resolve("logs/latest.log"))
        assertTrue(log, log.contains("--username Steve --version 1.21.4"))
        // GameInstallation appends the quick-play pair after all version arguments, so it ends the
        // command line.
        assertTrue(log, log.trim().endsWith("--quickPlayMultiplayer play.example:25570"))
        // With no account --demo is appended, and with no target it is the last argument.
        assertEquals(0, installation.launch(null).waitFor())
        assertTrue(Files.readString(gameDirectory.resolve("logs/latest.log")).trim().endsWith("--demo"))
    }

    @Test
    fun aWrongSha1FailsTheInstall() {
        // Changing the version file's expected sha1 makes the first download fail its check, so
        // its .part is deleted and nothing lands in versions/.
        val version = game.versions().first().copy(sha1 = "0".repeat(40))
        assertThrows(IOException::class.java) { game.install(profile, version, "0.2.1", {}) {} }
        assertFalse(Files.exists(root.resolve("versions/1.21.4/1.21.4.json")))
    }

    @Test
    fun aCancelCheckThatThrowsStopsTheInstall() {
        var checks = 0
        assertThrows(CancellationException::class.java) {
            // The first checkCancel call precedes the version file download and the second the
            // client jar's, so the jar is never fetched.
            game.install(profile, game.versions().first(), "0.2.1", { if (++checks == 2) throw CancellationException() }) {}
        }
        assertFalse(Files.exists(root.resolve("versions/1.21.4/1.21.4.jar")))
    }

    @Test
    fun directoryRules() {
        assertEquals(root, directories.gameDirectory(profile.copy(gameDirectoryMode = GameDirectoryMode.SHARED)))
        assertEquals(root.resolve("profiles/alex"), directories.gameDirectory(profile))
        val default = profile.copy(gameDirectoryMode = GameDirectoryMode.DEFAULT)
        // DEFAULT falls back to the root until profiles/alex exists, then uses it.
        assertEquals(root, directories.gameDirectory(default))
        Files.createDirectories(root.resolve("profiles/alex"))
        assertEquals(root.resolve("profiles/alex"), directories.gameDirectory(default))
        // ../alex fails the id pattern, which keeps every profile folder directly inside
        // profiles/.
        assertThrows(IllegalArgumentException::class.java) { directories.gameDirectory(profile.copy(id = "../alex")) }
        assertThrows(IllegalArgumentException::class.java) { MinecraftDirectories("relative/minecraft") }
        // Changes user.home for the rest of the JVM; the expected path matches officialFolder's
        // last branch, taken when os.name starts with neither Windows nor Mac.
        System.setProperty("user.home", "/home/alex")
        assertEquals(Path.of("/home/alex/.minecraft"), MinecraftDirectories(" ").root)
    }
}
