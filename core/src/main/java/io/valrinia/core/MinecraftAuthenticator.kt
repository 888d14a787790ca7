/*
 * Runs the Microsoft-to-Minecraft sign-in as a chain of blocking HTTP calls, each step putting a
 * token from the previous answer into the next request. authenticate calls checkpoint before every
 * network step, so a caller can stop between requests. xbox and minecraft turn non-2xx answers
 * into specific LoginProblem values. read turns any RuntimeException from missing or mistyped JSON
 * into INVALID. Every request goes through send, which sets JSON headers and a 20-second timeout.
 */
package io.valrinia.core

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Trades a Microsoft access token for a Minecraft session: Xbox Live user token, XSTS token,
 * Minecraft token, then entitlements and profile. Failures become LoginFailure; the
 * CancellationException that checkpoint throws reaches the caller unchanged.
 */
class MinecraftAuthenticator(
    private val xboxUserHost: String = "https://user.auth.xboxlive.com",
    private val xstsHost: String = "https://xsts.auth.xboxlive.com",
    private val minecraftHost: String = "https://api.minecraftservices.com",
) {
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()

    fun authenticate(accessToken: String, checkpoint: () -> Unit): MinecraftSession {
        // Checkpoints stay outside every read block because
        // java.util.concurrent.CancellationException is an IllegalStateException, which read would
        // turn into INVALID. The five checkpoints each precede one of the five requests.
        checkpoint()
        val user = xbox("$xboxUserHost/user/authenticate", buildJsonObject {
            putJsonObject("Properties") {
                put("AuthMethod", "RPS")
                put("SiteName", "user.auth.xboxlive.com")
                put("RpsTicket", "d=$accessToken")
            }
            put("RelyingParty", "http://auth.xboxlive.com")
            put("TokenType", "JWT")
        })
        checkpoint()
        val xsts = xbox("$xstsHost/xsts/authorize", buildJsonObject {
            putJsonObject("Properties") {
                put("SandboxId", "RETAIL")
                put("UserTokens", buildJsonArray { add(JsonPrimitive(read { user.string("Token") })) })
            }
            put("RelyingParty", "rp://api.minecraftservices.com/")
            put("TokenType", "JWT")
        })
        // The uhs of the first xui claim joins the XSTS token in the identity token; a missing
        // claim or an empty xui array becomes INVALID through read.
        val userHash = read { xsts["DisplayClaims"]!!.jsonObject["xui"]!!.jsonArray[0].jsonObject.string("uhs") }
        checkpoint()
        val login = minecraft("authentication/login_with_xbox", null, buildJsonObject {
            put("identityToken", "XBL3.0 x=$userHash;${read { xsts.string("Token") }}")
        })
        val token = read { login.string("access_token") }
        // Expiry is computed locally from expires_in seconds: 86400 puts it one day after the
        // login answer is read.
        val expiresAt = read { Instant.now().plusSeconds(login["expires_in"]!!.jsonPrimitive.long) }
        checkpoint()
        // The minecraft call sits inside read, but its LoginFailure passes through unchanged; a
        // missing or non-array items field becomes INVALID.
        val items = read { (minecraft("entitlements/mcstore", token)["items"] as JsonArray).map { it.jsonObject.string("name") } }
        // Either entitlement name counts as owning the game; an empty items list throws NO_JAVA.
        if ("game_minecraft" !in items && "product_minecraft" !in items) throw LoginFailure(LoginProblem.NO_JAVA)
        checkpoint()
        val profile = minecraft("minecraft/profile", token)
        return read { MinecraftSession(MinecraftAccount(profile.string("id"), profile.string("name"), expiresAt), token) }
    }

    /** An Xbox refusal: XSTS names the missing Xbox profile and child accounts by XErr. */
    private fun xbox(url: String, body: JsonElement): JsonObject {
        val response = send(HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofString(body.toString())), "x-xbl-contract-version" to "1")
        if (response.statusCode() in 200..299) return parse(response.body())
        // A body that is not JSON, or has no numeric XErr, gives null here and so FORBIDDEN.
        val error = runCatching { parse(response.body())["XErr"]!!.jsonPrimitive.long }.getOrNull()
        throw LoginFailure(when (error) {
            2148916233L -> LoginProblem.XBOX_PROFILE
            2148916238L -> LoginProblem.FAMILY
            else -> LoginProblem.FORBIDDEN
        })
    }

    private fun minecraft(path: String, token: String?, body: JsonElement? = null): JsonObject {
        val request = HttpRequest.newBuilder(URI("$minecraftHost/$path"))
            .apply { if (body == null) GET() else POST(HttpRequest.BodyPublishers.ofString(body.toString())) }
        // The Authorization header is added only when a token is passed; the login_with_xbox call
        // sends none.
        val response = send(request, *listOfNotNull(token?.let { "Authorization" to "Bearer $it" }).toTypedArray())
        val status = response.statusCode()
        if (status in 200..299) return parse(response.body())
        throw LoginFailure(when {
            // 404 means NO_PROFILE only on the profile path; on other paths it falls through to
            // INVALID.
            status == 404 && path == "minecraft/profile" -> LoginProblem.NO_PROFILE
            status == 403 -> LoginProblem.FORBIDDEN
            status == 401 -> LoginProblem.EXPIRED
            status == 429 || status in 500..599 -> LoginProblem.SERVICE
            else -> LoginProblem.INVALID
        })
    }

    private fun send(request: HttpRequest.Builder, vararg headers: Pair<String, String>): HttpResponse<String> {
        // Content-Type is set on GET requests too, since every request shares this helper.
        request.timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json").header("Accept", "application/json")
        headers.forEach { (name, value) -> request.header(name, value) }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * A body that is not JSON, or not a JSON object, becomes INVALID even on a 2xx answer.
     */
    private fun parse(body: String): JsonObject = read { Json.parseToJsonElement(body).jsonObject }

    private fun JsonObject.string(key: String): String = this[key]!!.jsonPrimitive.content

    /** An answer that cannot be read as expected is INVALID. */
    private fun <T> read(block: () -> T): T = try {
        block()
    } catch (error: LoginFailure) {
        throw error
    } catch (error: RuntimeException) {
        // Catches NullPointerException from !!, IllegalArgumentException from jsonObject,
        // jsonPrimitive or long, and index or cast errors.
        throw LoginFailure(LoginProblem.INVALID)
    }
}
