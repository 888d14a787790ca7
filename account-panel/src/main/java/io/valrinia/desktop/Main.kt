package io.valrinia.desktop

import androidx.compose.material.MaterialTheme
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/** Opens the first account panel on its own. */
fun main() = application {
    // Closing the window ends the application, which disposes the panel and the session it holds.
    Window(onCloseRequest = ::exitApplication, title = "Noki") {
        MaterialTheme { AccountPanel() }
    }
}
