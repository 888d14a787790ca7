/*
 * Drives MinecraftAuthenticator against one local HttpServer that plays all three hosts. The
 * server answers each path from a mutable table that tests overwrite to produce refusals. Every
 * request is logged as path, body and Authorization header, so tests can check what each step sent
 * and how many steps ran. problem() runs a full sign-in and returns the LoginProblem it fails
 * with.
 */
package io.valrinia.core

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CancellationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs against a fake of the Xbox Live and Minecraft services on 127.0.0.1. */
class MinecraftAuthenticatorTest {
    /**
     * These answers let the whole chain succeed; each test changes only the steps it examines.
     */
    private val answers = mutableMapOf(
        "/user/authenticate" to (200 to """{"Token":"user-token","DisplayClaims":{"xui":[{"uhs":"hash"}]}}"""),
        "/xsts/authorize" to (200 to """{"Token":"xsts-token","DisplayClaims":{"xui":[{"uhs":"hash"}]}}"""),
        "/authentication/login_with_xbox" to (200 to """{"access_token":"mc-token","expires_in":86400}"""),
        "/entitlements/mcstore" to (200 to """{"items":[{"name":"product_minecraft"},{"name":"game_minecraft"}]}"""),
        "/minecraft/profile" to (200 to """{"id":"0123456789abcdef0123456789abcdef","name":"Steve"}"""),
    )
    private val requests = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, read back into host below.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // getFirst gives null when no Authorization header was sent, and it is logged as the
            // text null.
            requests += path + " " + exchange.requestBody.readBytes().decodeToString() + " " + exchange.requestHeaders.getFirst("Authorization")
            val (status, body) = answers.getValue(path)
            // The content length is the character count, which equals the byte count only for
            // ASCII bodies like these.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val host = "http://127.0.0.1:${server.address.port}"
    private val authenticator = MinecraftAuthenticator(host, host, host)

    @After
    fun stop() = server.stop(0)

    private fun problem(): LoginProblem =
        assertThrows(LoginFailure::class.java) { authenticator.authenticate("ms-token") {} }.problem

    @Test
    fun tradesTheMicrosoftTokenForAMinecraftSession() {
        val session = authenticator.authenticate("ms-token") {}
        assertEquals(MinecraftAccount("0123456789abcdef0123456789abcdef", "Steve", session.account.expiresAt), session.account)
        assertEquals("mc-token", session.accessToken)
        assertTrue(session.account.expiresAt.isAfter(Instant.now().plusSeconds(86_000)))
        assertTrue(requests[0].contains("\"RpsTicket\":\"d=ms-token\""))
        assertTrue(requests[1].contains("\"UserTokens\":[\"user-token\"]") && requests[1].contains("rp://api.minecraftservices.com/"))
        assertTrue(requests[2].contains("XBL3.0 x=hash;xsts-token"))
        // Index 4 is the fifth request, the profile call, which carries the Minecraft token as
        // bearer.
        assertTrue(requests[4].endsWith("Bearer mc-token"))
    }

    @Test
    fun xboxRefusals() {
        for ((error, expected) in listOf(2148916233L to LoginProblem.XBOX_PROFILE, 2148916238L to LoginProblem.FAMILY, 2148916235L to LoginProblem.FORBIDDEN)) {
            // Only XSTS refuses, so the user step still succeeds and XErr decides the problem; the
            // third code is not among those xbox maps, so it falls to FORBIDDEN.
            answers["/xsts/authorize"] = 401 to """{"XErr":$error}"""
            assertEquals(expected, problem())
        }
        // An empty body has no XErr, so the user step's refusal, which now comes first, gives
        // FORBIDDEN.
        answers["/user/authenticate"] = 400 to ""
        assertEquals(LoginProblem.FORBIDDEN, problem())
    }

    @Test
    fun minecraftRefusals() {
        answers["/minecraft/profile"] = 404 to """{"error":"NOT_FOUND"}"""
        assertEquals(LoginProblem.NO_PROFILE, problem())
        // Earlier failures hide later ones: with no Java entitlement the profile 404 is never
        // reached, so NO_JAVA is reported.
        answers["/entitlements/mcstore"] = 200 to """{"items":[{"name":"product_dungeons"}]}"""
        assertEquals(LoginProblem.NO_JAVA, problem())
        val statuses = listOf(403 to LoginProblem.FORBIDDEN, 401 to LoginProblem.EXPIRED, 429 to LoginProblem.SERVICE, 503 to LoginProblem.SERVICE, 400 to LoginProblem.INVALID)
        for ((status, expected) in statuses) {
            // The login step now fails before entitlements and profile, so their answers no longer
            // matter.
            answers["/authentication/login_with_xbox"] = status to "{}"
            assertEquals(expected, problem())
        }
        // A 2xx answer whose body is not JSON is INVALID through parse.
        answers["/authentication/login_with_xbox"] = 200 to "no json"
        assertEquals(LoginProblem.INVALID, problem())
    }

    @Test
    fun cancellationReachesTheCallerUnchanged() {
        var calls = 0
        assertThrows(CancellationException::class.java) {
            // Throws on the third checkpoint, just before the login_with_xbox request, so only the
            // two Xbox requests reach the server.
            authenticator.authenticate("ms-token") { if (++calls == 3) throw CancellationException() }
        }
        assertEquals(2, requests.size)
    }
}
