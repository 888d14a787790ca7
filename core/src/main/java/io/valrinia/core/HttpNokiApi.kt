/*
 * Wraps each launcher API endpoint in one blocking method that builds a path, sends it through the
 * shared call helper and decodes the JSON answer into a contracts type. call uses GET when there
 * is no body, and POST with a JSON content type otherwise. It adds a bearer token when one is
 * given and throws IOException for any status outside 200–299. Caller-supplied path segments are
 * URL-encoded, and a trailing slash on baseUrl is dropped, so paths join with a single slash.
 */
package io.valrinia.core

import io.valrinia.contracts.Health
import io.valrinia.contracts.LauncherSession
import io.valrinia.contracts.Metrics
import io.valrinia.contracts.PresenceAccepted
import io.valrinia.contracts.ReleaseFeed
import io.valrinia.contracts.ServerCatalog
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Blocking client of the launcher API; an answer other than 2xx throws IOException. */
class HttpNokiApi(private val baseUrl: String) {
    /**
     * One client serves every call; it limits only connecting, to 10 seconds, while call limits
     * each whole request to 20.
     */
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    fun health(): Health = json.decodeFromString(call("health"))

    fun metrics(): Metrics = json.decodeFromString(call("metrics"))

    fun catalog(): ServerCatalog = json.decodeFromString(call("catalog"))

    fun releases(platform: String, channel: String): ReleaseFeed =
        json.decodeFromString(call("releases/${encode(platform)}/${encode(channel)}"))

    /**
     * An absent previousToken is sent as JSON null, so the body always carries the key and the
     * request is always a POST.
     */
    fun launcherSession(previousToken: String?): LauncherSession = json.decodeFromString(
        call("launcher/session", body = buildJsonObject { put("previousToken", previousToken?.let(::JsonPrimitive) ?: JsonNull) }),
    )

    /**
     * JsonNull as body makes this a POST whose body is the literal null, not a GET.
     */
    fun heartbeat(token: String): PresenceAccepted = json.decodeFromString(call("presence/heartbeat", token, JsonNull))

    fun launcherHeartbeat(token: String): PresenceAccepted = json.decodeFromString(call("launcher/heartbeat", token, JsonNull))

    private fun call(path: String, token: String? = null, body: JsonElement? = null): String {
        val request = HttpRequest.newBuilder(URI("${baseUrl.trimEnd('/')}/$path"))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .apply {
                if (body == null) GET()
                else header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            }
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw IOException("HTTP ${response.statusCode()} en $path")
        return response.body()
    }

    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
