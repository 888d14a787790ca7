/*
 * Reads the version manifest and installs a version. It downloads, in order, the version file, the
 * client jar and the libraries whose rules allow this system, then builds a GameInstallation from
 * the version file. Every download goes through download, which calls checkCancel first, skips
 * files whose sha1 already matches, and writes to a .part sibling that is moved into place only
 * after its hash checks out. progress gets one message per step, ending with the ready message.
 */
package io.valrinia.core

import io.valrinia.contracts.Profile
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val MOJANG_VERSION_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"

/** One entry of the version manifest; url and sha1 are those of its version file. */
data class MinecraftVersion(val id: String, val type: String, val url: String, val sha1: String)

/** Lists and installs Minecraft versions into the given directories. */
class MinecraftGame(
    private val directories: MinecraftDirectories,
    private val manifestUrl: String = MOJANG_VERSION_MANIFEST,
) {
    /**
     * Redirects are followed, so download URLs that answer with a redirect still reach the file.
     */
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** Reads the version manifest (v2). */
    fun versions(): List<MinecraftVersion> {
        val response = client.send(HttpRequest.newBuilder(URI(manifestUrl)).build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw IOException("No se pudo leer la lista de versiones (HTTP ${response.statusCode()}).")
        // A missing versions key or entry field throws NullPointerException from !!, which reaches
        // the caller as is.
        return Json.parseToJsonElement(response.body()).jsonObject["versions"]!!.jsonArray.map {
            val entry = it.jsonObject
            MinecraftVersion(entry.string("id"), entry.string("type"), entry.string("url"), entry.string("sha1"))
        }
    }

    /**
     * Downloads the version file, the client jar and this system's libraries, each checked against
     * its sha1 and skipped when already whole, and creates the profile's game folder.
     */
    fun install(
        profile: Profile,
        version: MinecraftVersion,
        launcherVersion: String,
        checkCancel: () -> Unit,
        progress: (String) -> Unit,
    ): GameInstallation {
        val userAgent = "Noki/$launcherVersion"
        val folder = directories.root.resolve("versions").resolve(version.id)
        progress("Descargando la versión ${version.id}…")
        val versionFile = folder.resolve("${version.id}.json")
        // The version file must be on disk before the next line reads it; its expected sha1 comes
        // from the manifest entry.
        download(version.url, version.sha1, versionFile, userAgent, checkCancel)
        val details = Json.parseToJsonElement(Files.readString(versionFile)).jsonObject
        // This local client shadows the HTTP client field within install; download still uses the
        // field.
        val client = details["downloads"]!!.jsonObject["client"]!!.jsonObject
        val clientJar = folder.resolve("${version.id}.jar")
        progress("Descargando Minecraft ${version.id}…")
        download(client.string("url"), client.string("sha1"), clientJar, userAgent, checkCancel)
        // Libraries without a downloads.artifact entry are dropped, so they add nothing to the
        // class path.
        val libraries = details["libraries"]?.jsonArray.orEmpty().map { it.jsonObject }
            .filter { allowed(it["rules"] as? JsonArray) }
            .mapNotNull { it["downloads"]?.jsonObject?.get("artifact")?.jsonObject }
        // Progress counts from 1: with 3 libraries the messages read (1/3), (2/3), (3/3). The
        // class path keeps manifest order and ends with the client jar.
        val classPath = libraries.mapIndexed { index, artifact ->
            progress("Descargando bibliotecas (${index + 1}/${libraries.size})…")
            directories.root.resolve("libraries").resolve(artifact.string("path")).also {
                download(artifact.string("url"), artifact.string("sha1"), it, userAgent, checkCancel)
            }
        } + listOf(clientJar)
        // Created for every mode: SHARED gets the root. For ISOLATED this makes profiles/<id>,
        // which DEFAULT also picks from then on.
        val gameDirectory = Files.createDirectories(directories.gameDirectory(profile))
        // When arguments.game exists, only its plain-string entries are kept and rule objects are
        // skipped; otherwise minecraftArguments is split on spaces, so "--username
        // ${auth_player_name}" gives two arguments.
        val arguments = details["arguments"]?.jsonObject?.get("game")?.jsonArray
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
            ?: details["minecraftArguments"]!!.jsonPrimitive.content.split(" ").filter { it.isNotBlank() }
        progress("Minecraft ${version.id} está listo.")
        // The map fills ${...} placeholders; GameInstallation adds the account entries at launch.
        return GameInstallation(
            details.string("mainClass"),
            classPath,
            gameDirectory,
            arguments,
            mapOf(
                "version_name" to version.id,
                "version_type" to version.type,
                "game_directory" to gameDirectory.toString(),
                "assets_root" to directories.root.resolve("assets").toString(),
                "assets_index_name" to (details["assetIndex"]?.jsonObject?.string("id") ?: version.id),
                "user_type" to "msa",
            ),
        )
    }

    private fun download(url: String, sha1: String, target: Path, userAgent: String, checkCancel: () -> Unit) {
        checkCancel()
        // An existing file is kept only when its hash matches; a damaged or different one is
        // downloaded again and replaced.
        if (Files.isRegularFile(target) && sha1(target).equals(sha1, ignoreCase = true)) return
        Files.createDirectories(target.parent)
        val partial = target.resolveSibling("${target.fileName}.part")
        val request = HttpRequest.newBuilder(URI(url)).header("User-Agent", userAgent).timeout(Duration.ofMinutes(5)).build()
        // The body lands in the .part file, so a failed status or a bad hash leaves any existing
        // target untouched.
        val response = client.send(request, HttpResponse.BodyHandlers.ofFile(partial))
        if (response.statusCode() !in 200..299) {
            Files.deleteIfExists(partial)
            throw IOException("No se pudo descargar ${target.fileName} (HTTP ${response.statusCode()}).")
        }
        if (!sha1(partial).equals(sha1, ignoreCase = true)) {
            Files.deleteIfExists(partial)
            throw IOException("${target.fileName} llegó dañado: su SHA-1 no coincide.")
        }
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
    }

    /** Mojang's rules: none allows; otherwise the last rule whose os matches this system decides. */
    private fun allowed(rules: JsonArray?): Boolean = rules == null || rules.map { it.jsonObject }.fold(false) { allowed, rule ->
        val os = rule["os"]?.jsonObject?.get("name")?.jsonPrimitive?.content
        if (os == null || os == osName()) rule.string("action") == "allow" else allowed
    }

    private fun osName(): String = System.getProperty("os.name").let {
        when {
            it.startsWith("Windows") -> "windows"
            it.startsWith("Mac") -> "osx"
            else -> "linux"
        }
    }

    private fun sha1(file: Path): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)))

    private fun JsonObject.string(key: String): String = this[key]!!.jsonPrimitive.content
}
