/*
 * Drives the settings panel and the account panel through a Compose test rule. The settings test
 * wires MinecraftDirectorySettings to a LocalStateStore in a temporary home, so a save goes
 * through store.save and the panel re-renders from the returned state. The sign-in test only
 * checks that the Microsoft button ends in LoginProblem.MICROSOFT and is then offered again.
 */
package io.valrinia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import io.valrinia.core.LocalStateStore
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftDirectories
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class LauncherUiTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun settingsSaveAFolderAndReportOneNotMadeYet() {
        val store = LocalStateStore(Files.createTempDirectory("home").resolve("state.json"))
        // A path under a new temporary folder that is never created, so the panel has to handle a
        // missing directory.
        val folder = Files.createTempDirectory("minecraft").resolve("nueva")
        var state by mutableStateOf(store.load())
        var reported: String? = null
        rule.setContent {
            Column {
                MinecraftDirectorySettings(
                    state,
                    runCatching { MinecraftDirectories(state.minecraftDirectory) },
                    true,
                    save = { state = store.save(state.copy(minecraftDirectory = it)) },
                    chooseMode = { _, _ -> },
                    report = { reported = it },
                )
            }
        }
        // The settings panel has one text input, found by its set-text action.
        rule.onNode(hasSetTextAction()).performTextReplacement(folder.toString())
        rule.onNodeWithText("Guardar").performClick()
        rule.onNodeWithText("Carpeta compartida: $folder").assertExists()
        // Checks both the shown text and the file on disk, proving the save reached
        // LocalStateStore.
        assertEquals(folder.toString(), store.load().minecraftDirectory)
        rule.onNodeWithText("Abrir carpeta compartida").performClick()
        // Opening the missing folder reports that it will be created later instead of failing.
        assertEquals("Esta carpeta aún no existe. Se creará al preparar Minecraft.", reported)
    }

    @Test
    fun signInEndsInTheMicrosoftProblemHere() {
        rule.setContent { AccountPanel(null) {} }
        rule.onNodeWithText("Entrar con Microsoft").performClick()
        // Waits up to 30 s for the failure text, since sign-in runs asynchronously.
        rule.waitUntil(30_000) {
            rule.onAllNodesWithText(LoginProblem.MICROSOFT.description).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Entrar con Microsoft").assertExists()
    }
}
