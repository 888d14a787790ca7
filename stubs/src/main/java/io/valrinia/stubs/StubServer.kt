/*
 * Stand-in for the servers that cannot be had here: the launcher API (under /api/) and Mojang's
 * version manifest and downloads (under /mojang/). It serves on 127.0.0.1 only. Sessions and
 * heartbeats are tracked for real; the catalog, the releases and the version list come from
 * stub-data.json; version files, the client jar (the stand-in game) and the library jar are
 * computed from what this program holds, with real sha1 sums.
 */
package io.valrinia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val apiBaseUrl = "$baseUrl/api"
    val manifestUrl = "$baseUrl/mojang/version_manifest_v2.json"

    private val data = Json.parseToJsonElement(
        StubServer::class.java.getResource("/stub-data.json")!!.readText(),
    ).jsonObject
    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<String, Instant>()
    private val lastHeartbeat = ConcurrentHashMap<String, Instant>()

    /** The Kotlin standard library this program runs on, served as the game's one library. */
    private val library = Files.readAllBytes(Path.of(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI()))
    private val libraryPath = "org/jetbrains/kotlin/kotlin-stdlib/${KotlinVersion.CURRENT}/kotlin-stdlib-${KotlinVersion.CURRENT}.jar"
    private val clientJar = standInGameJar()

    init {
        server.createContext("/") { exchange ->
            try {
                val (status, body) = runCatching { route(exchange) }.getOrElse { 500 to json("error", JsonPrimitive("$it")) }
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) exchange.responseBody.write(body)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, ByteArray> {
        val path = exchange.requestURI.path
        val parts = path.trim('/').split('/')
        val post = exchange.requestMethod == "POST"
        return when {
            path == "/api/health" -> 200 to json("apiVersion", JsonPrimitive(1))
            path == "/api/catalog" -> 200 to data["catalog"].toString().toByteArray()
            path == "/api/metrics" -> 200 to metrics()
            parts.size == 4 && parts[1] == "releases" -> 200 to buildJsonObject {
                put("release", data["releases"]!!.jsonArray.map { it.jsonObject }
                    .firstOrNull { it["platform"]?.jsonPrimitive?.content == parts[2] && it["channel"]?.jsonPrimitive?.content == parts[3] }
                    ?.get("release") ?: JsonNull)
            }.toString().toByteArray()
            post && path == "/api/launcher/session" -> 200 to newSession(exchange)
            post && (path == "/api/presence/heartbeat" || path == "/api/launcher/heartbeat") -> heartbeat(exchange)
            path == "/mojang/version_manifest_v2.json" -> 200 to manifest().toString().toByteArray()
            parts.size == 3 && parts[1] == "versions" && parts[2].endsWith(".json") ->
                versionFile(parts[2].removeSuffix(".json"))?.let { 200 to it } ?: (404 to ByteArray(0))
            path == "/mojang/client.jar" -> 200 to clientJar
            path == "/mojang/libraries/$libraryPath" -> 200 to library
            else -> 404 to ByteArray(0)
        }
    }

    /** Issues a random token valid for an hour, and retires the previous token it is handed. */
    private fun newSession(exchange: HttpExchange): ByteArray {
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        (request["previousToken"] as? JsonPrimitive)?.takeIf { it.isString }?.let {
            sessions.remove(it.content)
            lastHeartbeat.remove(it.content)
        }
        val token = HexFormat.of().formatHex(ByteArray(24).also(random::nextBytes))
        val expiresAt = Instant.now().plus(Duration.ofHours(1))
        sessions[token] = expiresAt
        return buildJsonObject {
            put("token", token)
            put("expiresAt", expiresAt.toString())
        }.toString().toByteArray()
    }

    /** Accepts only a token that this server issued and that is still valid. */
    private fun heartbeat(exchange: HttpExchange): Pair<Int, ByteArray> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiresAt = token?.let { sessions[it] }
        if (expiresAt == null || !expiresAt.isAfter(Instant.now())) return 401 to json("accepted", JsonPrimitive(false))
        lastHeartbeat[token] = Instant.now()
        return 200 to json("accepted", JsonPrimitive(true))
    }

    /** Counts the tokens that sent a heartbeat in the last minute. */
    private fun metrics(): ByteArray {
        val now = Instant.now()
        return buildJsonObject {
            put("onlinePlayers", lastHeartbeat.values.count { it.isAfter(now.minusSeconds(60)) })
            put("updatedAt", now.toString())
        }.toString().toByteArray()
    }

    private fun manifest(): JsonObject {
        val versions = data["versions"]!!.jsonArray.map { it.jsonObject }
        return buildJsonObject {
            put("latest", buildJsonObject {
                for (type in listOf("release", "snapshot")) {
                    versions.firstOrNull { it["type"]?.jsonPrimitive?.content == type }?.let { put(type, it["id"]!!) }
                }
            })
            put("versions", buildJsonArray {
                for (version in versions) {
                    val id = version["id"]!!.jsonPrimitive.content
                    add(buildJsonObject {
                        put("id", id)
                        put("type", version["type"]!!)
                        put("url", "$baseUrl/mojang/versions/$id.json")
                        // Real entries in Mojang's version_manifest_v2 also carry time,
                        // releaseTime and complianceLevel; these entries have only id, type, url
                        // and sha1.
                        put("sha1", sha1(versionFile(id)!!))
                    })
                }
            })
        }
    }

    /** The version file: the stand-in game as client, the standard library as its library. */
    private fun versionFile(id: String): ByteArray? {
        val version = data["versions"]!!.jsonArray.map { it.jsonObject }
            .firstOrNull { it["id"]?.jsonPrimitive?.content == id } ?: return null
        val os = System.getProperty("os.name").lowercase().let {
            when {
                it.startsWith("windows") -> "windows"
                it.startsWith("mac") -> "osx"
                else -> "linux"
            }
        }
        val librarySha1 = sha1(library)
        fun artifact(path: String) = buildJsonObject {
            put("path", path)
            put("url", "$baseUrl/mojang/libraries/$path")
            put("sha1", librarySha1)
            put("size", library.size)
        }
        // Mojang's real version files also include fields such as javaVersion and releaseTime,
        // which are left out here.
        return buildJsonObject {
            put("id", id)
            put("type", version["type"]!!)
            put("mainClass", "io.valrinia.stubs.game.StandInGameKt")
            // Mojang's assetIndex also gives a url, sha1, size and totalSize; this one has only an
            // id, so no asset index can be fetched from it.
            put("assetIndex", buildJsonObject { put("id", id) })
            put("downloads", buildJsonObject {
                put("client", buildJsonObject {
                    put("url", "$baseUrl/mojang/client.jar")
                    put("sha1", sha1(clientJar))
                    put("size", clientJar.size)
                })
            })
            put("libraries", buildJsonArray {
                add(buildJsonObject {
                    put("name", "org.jetbrains.kotlin:kotlin-stdlib:${KotlinVersion.CURRENT}")
                    put("downloads", buildJsonObject { put("artifact", artifact(libraryPath)) })
                })
                // A library for every system but this one, so that a launcher here must skip it.
                add(buildJsonObject {
                    put("name", "org.jetbrains.kotlin:kotlin-stdlib-elsewhere:${KotlinVersion.CURRENT}")
                    put("downloads", buildJsonObject { put("artifact", artifact("elsewhere/kotlin-stdlib.jar")) })
                    put("rules", buildJsonArray {
                        add(buildJsonObject { put("action", "allow") })
                        add(buildJsonObject {
                            put("action", "disallow")
                            put("os", buildJsonObject { put("name", os) })
                        })
                    })
                })
            })
            put("arguments", buildJsonObject {
                put("game", JsonArray(listOf(
                    "--username", "\${auth_player_name}", "--version", "\${version_name}",
                    "--gameDir", "\${game_directory}", "--uuid", "\${auth_uuid}",
                    "--accessToken", "\${auth_access_token}", "--versionType", "\${version_type}",
                ).map(::JsonPrimitive) + buildJsonObject {
                    // Mojang gates --demo with a features rule (is_demo_user), so the argument
                    // appears only for demo accounts; this rule has no features, so --demo is
                    // always allowed.
                    put("rules", buildJsonArray { add(buildJsonObject { put("action", "allow") }) })
                    put("value", "--demo")
                }))
            })
        }.toString().toByteArray()
    }

    /** A jar holding the stand-in game's class, started through its Main-Class. */
    private fun standInGameJar(): ByteArray {
        val name = "io/valrinia/stubs/game/StandInGameKt.class"
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes[Attributes.Name.MAIN_CLASS] = "io.valrinia.stubs.game.StandInGameKt"
        }
        val bytes = ByteArrayOutputStream()
        JarOutputStream(bytes, manifest).use { jar ->
            jar.putNextEntry(JarEntry(name).apply { time = 0 })
            jar.write(StubServer::class.java.getResourceAsStream("/$name")!!.readBytes())
            jar.closeEntry()
        }
        return bytes.toByteArray()
    }

    private fun json(key: String, value: JsonElement): ByteArray = buildJsonObject { put(key, value) }.toString().toByteArray()

    private fun sha1(bytes: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes))
}

/** Serves the stand-ins on 127.0.0.1, at the port given as the first argument or a free one. */
fun main(args: Array<String>) {
    val stub = StubServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("Stand-in server: ${stub.baseUrl}")
    println("apiBaseUrl: ${stub.apiBaseUrl}")
    println("NOKI_VERSION_MANIFEST=${stub.manifestUrl}")
}
