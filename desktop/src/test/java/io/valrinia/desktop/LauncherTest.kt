/*
 * Exercises the window's non-UI helpers against a local StubServer. It runs CatalogSync in a
 * connected and an unreachable round, covers checkForUpdate's three outcomes, and goes through a
 * full install, launch and cancel with installGame, startProcess and ProcessExit. Each test gets a
 * fresh stub, which stop closes afterwards, plus a second address whose server was started and
 * closed at once, used for the failing requests.
 */
package io.valrinia.desktop

import androidx.compose.runtime.mutableStateOf
import io.valrinia.contracts.LocalState
import io.valrinia.contracts.ServerEntry
import io.valrinia.core.MinecraftAccount
import io.valrinia.core.MinecraftDirectories
import io.valrinia.core.MinecraftGame
import io.valrinia.core.MinecraftSession
import io.valrinia.core.ServerTarget
import io.valrinia.stubs.StubServer
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherTest {
    private val stub = StubServer().start()
    private val closed = StubServer().start().apply { close() }.apiBaseUrl

    @After
    fun stop() = stub.close()

    /**
     * Runs one CatalogSync over fresh states that start with connected = true. It waits until done
     * accepts the status and, while still connected, a player count has arrived; withTimeout fails
     * the test after 20 s. The sync is then cancelled and its three results returned.
     */
    private fun syncOnce(apiBaseUrl: String, done: (String) -> Boolean) = runBlocking {
        val connected = mutableStateOf(true)
        val online = mutableStateOf<Long?>(null)
        val servers = mutableStateOf(emptyList<ServerEntry>())
        val status = mutableStateOf("")
        val sync = launch { CatalogSync(connected, online, servers, mutableStateOf(LocalState(apiBaseUrl)), status).run() }
        withTimeout(20_000) { while (!done(status.value) || (online.value == null && connected.value)) delay(20) }
        sync.cancelAndJoin()
        Triple(connected.value, online.value, servers.value)
    }

    @Test
    fun catalogSyncRound() {
        val (connected, online, servers) = syncOnce(stub.apiBaseUrl) { it == "Catálogo actualizado" }
        assertTrue(connected)
        // One player: the stub counts the tokens that sent a heartbeat in the last minute, and
        // only this sync has talked to the fresh stub.
        assertEquals(1L, online)
        assertEquals(listOf("Valrinia Supervivencia", "Valrinia Creativo"), servers.map { it.name })
        val offline = syncOnce(closed) { it.startsWith("No se pudo actualizar el catálogo") }
        // Against the closed address, the sync must end disconnected, with no count and an empty
        // list.
        assertEquals(Triple(false, null, emptyList<ServerEntry>()), offline)
    }

    @Test
    fun checkForUpdateOutcomes() = runBlocking {
        val busy = mutableStateOf(true)
        val message = mutableStateOf<String?>(null)
        checkForUpdate(mutableStateOf(LocalState(stub.apiBaseUrl)), busy, message)
        assertTrue(message.value!!.startsWith("Hay metadatos publicados."))
        // checkForUpdate clears busy whether or not it finds a release.
        assertFalse(busy.value)
        val os = System.getProperty("os.name")
        try {
            // os.name is changed for the second call so checkForUpdate looks for another platform.
            // It is restored in finally so that later code sees the real value.
            System.setProperty("os.name", "Mac OS X")
            checkForUpdate(mutableStateOf(LocalState(stub.apiBaseUrl)), busy, message)
        } finally {
            System.setProperty("os.name", os)
        }
        assertEquals("No hay una actualización publicada para esta plataforma.", message.value)
        // Raised again to show that the failed request clears it too.
        busy.value = true
        checkForUpdate(mutableStateOf(LocalState(closed)), busy, message)
        assertEquals("No se pudo consultar la actualización.", message.value)
        assertFalse(busy.value)
    }

    @Test
    fun installAndPlay() = runBlocking {
        val root = Files.createTempDirectory("noki")
        val game = MinecraftGame(MinecraftDirectories(root.toString()), stub.manifestUrl)
        val version = refreshVersions(game).first()
        val profile = LocalState().profiles.first()
        val installing = mutableStateOf(true)
        val status = mutableStateOf("")
        val installation = installGame(game, profile, version, AtomicBoolean(false), this, installing, status)
        // yield lets work queued on this runBlocking scope run before the status is read; the
        // stub's first version is expected to be 1.21.4.
        yield()
        assertEquals("Minecraft 1.21.4 está listo.", status.value)
        val account = MinecraftSession(MinecraftAccount("0123456789abcdef0123456789abcdef", "Steve", Instant.now().plusSeconds(600)), "token")
        assertEquals(0, ProcessExit(startProcess(installation, account, ServerTarget("127.0.0.1", 25565))).run())
        // The started game writes its arguments to logs/latest.log under root. The log shows that
        // the session's name and the target reached the command line.
        val log = Files.readString(root.resolve("logs/latest.log"))
        assertTrue(log, log.contains("--username Steve") && log.contains("--quickPlayMultiplayer 127.0.0.1:25565"))
        // With the flag already raised, installGame must throw CancellationException. The nested
        // runBlocking is needed because assertThrows takes a plain lambda.
        assertThrows(CancellationException::class.java) {
            runBlocking { installGame(game, profile, version, AtomicBoolean(true), this, installing, status) }
        }
        // Makes runBlocking return Unit, since JUnit 4 needs test methods to return void and the
        // assertThrows result would otherwise be returned.
        Unit
    }
}
