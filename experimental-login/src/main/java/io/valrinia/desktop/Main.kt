package io.valrinia.desktop

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/** Opens the experimental account panel (device code or local browser); --ui-smoke checks it and quits. */
fun main(args: Array<String>) = application {
    Window(onCloseRequest = ::exitApplication, title = "Noki") {
        MaterialTheme { AccountPanel() }
        // The smoke check runs only with --ui-smoke, once, when the window content is first
        // composed.
        if ("--ui-smoke" in args) LaunchedEffect(Unit) { smokeCheck(window = this@Window) }
    }
}
