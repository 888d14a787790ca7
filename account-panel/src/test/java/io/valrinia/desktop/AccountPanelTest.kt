/*
 * Checks the account panel's sign-in flow in two ways: through Compose's test rule, and by calling
 * accountPanelLogin directly. The first test records every state value Compose applies while the
 * Microsoft sign-in button is clicked and the MICROSOFT problem text is awaited, so it can show
 * that the browser prompt came before the failure. The second gives accountPanelLogin its own
 * status, attempt and session states and clears the attempt while it runs, expecting nothing to
 * change.
 */
package io.valrinia.desktop

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftSession
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class AccountPanelTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun signInShowsTheBrowserPromptThenTheMicrosoftProblemHere() {
        // Every value that the panel's states take, in order, as Compose applies them.
        val shown = mutableListOf<Any?>()
        // Registered before the content is set, so values from the first composition on are
        // recorded; changed objects that are not State add null to the list.
        val observer = Snapshot.registerApplyObserver { changed, _ -> changed.forEach { shown += (it as? State<*>)?.value } }
        rule.setContent { AccountPanel() }
        rule.onNodeWithText("Iniciar sesión con Microsoft").performClick()
        // Waits up to 30 seconds for the failure text to appear anywhere in the tree; the sign-in
        // button is then expected to exist again.
        rule.waitUntil(30_000) {
            rule.onAllNodesWithText(LoginProblem.MICROSOFT.description).fetchSemanticsNodes().isNotEmpty()
        }
        observer.dispose()
        rule.onNodeWithText("Iniciar sesión con Microsoft").assertExists()
        val prompt = shown.indexOf("Completa el acceso en tu navegador. Después verificaremos Xbox y Minecraft.")
        // indexOf gives -1 for a value never seen, so prompt >= 0 requires the prompt to have been
        // shown, and the comparison requires it before the first failure text.
        assertTrue(prompt >= 0 && prompt < shown.indexOf(LoginProblem.MICROSOFT.description))
    }

    @Test
    fun onlyTheCurrentAttemptPublishes() = runBlocking {
        val status = mutableStateOf("sin cambios")
        val attempt = mutableStateOf<MicrosoftLogin?>(null)
        val session = mutableStateOf<MinecraftSession?>(null)
        val login = launch { accountPanelLogin(status, attempt, session) }
        // Yields the runBlocking thread until accountPanelLogin has stored its attempt; clearing
        // it any earlier would not replace a running attempt.
        while (attempt.value == null) yield()
        // A newer action replaces the attempt while it runs: its failure must not be shown.
        attempt.value = null
        login.join()
        assertEquals("sin cambios", status.value)
        assertNull(session.value)
    }
}
