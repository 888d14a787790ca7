/*
 * Checks ExperimentalLogin with gateways given as lambdas, the validation in DevicePrompt and
 * verifiedExperimentalSession, and the device code button of AccountPanel. A gateway receives an
 * onCode callback and a checkpoint. The tests show that login passes prompts on to the caller and
 * returns the gateway's session. They also show that cancel becomes a CancellationException at the
 * next checkpoint and that failures are mapped onto LoginProblem values.
 */
package io.valrinia.desktop

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.valrinia.core.LoginFailure
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftAccount
import io.valrinia.core.MinecraftSession
import java.net.URI
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ExperimentalLoginTest {
    @get:Rule
    val rule = createComposeRule()

    private val link = URI("https://www.microsoft.com/link")
    private val id = "0123456789abcdef0123456789abcdef"
    /**
     * One hour ahead, inside the seven-day limit that verifiedSessionRules tests.
     */
    private val expiresAt = Instant.now().plusSeconds(3_600)

    @Test
    fun theCodeIsHandedOnAndTheSessionComesBack() {
        val prompt = DevicePrompt("ABCD-1234", link, expiresAt)
        val session = MinecraftSession(MinecraftAccount(id, "Steve", expiresAt), "token")
        val codes = mutableListOf<DevicePrompt>()
        // The gateway hands one prompt to onCode and returns a session; login must pass the prompt
        // to its own callback and return that same session.
        assertEquals(session, ExperimentalLogin { onCode, _ -> onCode(prompt); session }.login { codes += it })
        assertEquals(listOf(prompt), codes)
    }

    @Test
    fun cancelEndsTheLoginInCancellation() {
        val started = CountDownLatch(1)
        // A gateway that never finishes on its own: it calls checkpoint every 10 ms, so only a
        // throwing checkpoint can end it. error() gives the lambda a result type.
        val login = ExperimentalLogin { _, checkpoint -> started.countDown(); while (true) { checkpoint(); Thread.sleep(10) }; error("unreachable") }
        var failure: Throwable? = null
        // login blocks, so it runs on its own thread; the latch makes sure cancel comes after the
        // gateway has started.
        val waiting = thread { failure = runCatching { login.login() }.exceptionOrNull() }
        started.await()
        login.cancel()
        // Waits at most 10 s, so a login that ignores cancel fails the assertion instead of
        // hanging the test.
        waiting.join(10_000)
        assertTrue("$failure", failure is CancellationException)
    }

    @Test
    fun gatewayFailuresBecomeLoginFailures() {
        fun problem(failure: Exception) =
            assertThrows(LoginFailure::class.java) { ExperimentalLogin { _, _ -> throw failure }.login() }.problem
        // A LoginFailure keeps its problem, while any other exception, here an
        // IllegalStateException, becomes LoginProblem.MICROSOFT.
        assertEquals(LoginProblem.FAMILY, problem(LoginFailure(LoginProblem.FAMILY)))
        assertEquals(LoginProblem.MICROSOFT, problem(IllegalStateException("sin red")))
    }

    @Test
    fun devicePromptRules() {
        DevicePrompt("abcd", URI("https://microsoft.com/link"), expiresAt)
        // Refused codes: three characters, a space, and 33 characters. Refused links: plain http,
        // another host, another path, a query, a fragment, user info and an explicit port.
        val refused = listOf("ab1", "ABCD 1234", "x".repeat(33)).map { it to link } + listOf(
            "http://www.microsoft.com/link", "https://evil.example/link", "https://www.microsoft.com/other",
            "https://www.microsoft.com/link?otc=ABCD", "https://www.microsoft.com/link#x",
            "https://user@www.microsoft.com/link", "https://www.microsoft.com:8443/link",
        ).map { "ABCD-1234" to URI(it) }
        for ((code, uri) in refused) {
            assertThrows("$code $uri", IllegalArgumentException::class.java) { DevicePrompt(code, uri, expiresAt) }
        }
        // toString hides both the code and the link.
        assertEquals("DevicePrompt([redacted])", DevicePrompt("ABCD-1234", link, expiresAt).toString())
    }

    @Test
    fun verifiedSessionRules() {
        val now = Instant.now()
        val session = verifiedExperimentalSession(setOf("product_minecraft"), id, "Steve_1", "token", expiresAt, now)
        assertEquals(MinecraftAccount(id, "Steve_1", expiresAt), session.account)
        // The defaults describe a valid session, so each call below changes one field;
        // game_minecraft counts as Java ownership just like product_minecraft.
        fun problem(items: Set<String> = setOf("game_minecraft"), id: String = this.id, name: String = "Steve", token: String = "t", expiresAt: Instant = this.expiresAt) =
            assertThrows(LoginFailure::class.java) { verifiedExperimentalSession(items, id, name, token, expiresAt, now) }.problem
        // Owning only product_dungeons gives NO_JAVA rather than INVALID.
        assertEquals(LoginProblem.NO_JAVA, problem(items = setOf("product_dungeons")))
        // Each case breaks one rule: an id with a dash, a name with "!", a 17-character name, a
        // blank token, an expiry equal to now, and an expiry 604801 s ahead, which is one second
        // past seven days.
        val invalid = listOf(
            problem(id = "0123-4567"), problem(name = "Steve!"), problem(name = "x".repeat(17)), problem(token = " "),
            problem(expiresAt = now), problem(expiresAt = now.plusSeconds(604_801)),
        )
        assertEquals(List(6) { LoginProblem.INVALID }, invalid)
    }

    @Test
    fun deviceCodeSignInEndsInTheMicrosoftProblemHere() {
        rule.setContent { AccountPanel() }
        rule.onNodeWithText("Código de dispositivo").performClick()
        // The device code flow gets 60 s to fail with the Microsoft problem, after which the
        // button must be back.
        rule.waitUntil(60_000) {
            rule.onAllNodesWithText(LoginProblem.MICROSOFT.description).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Código de dispositivo").assertExists()
    }
}
