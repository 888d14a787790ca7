/*
 * Smoke-tests the shown window after a fixed wait, optionally saves a PNG screenshot of its
 * on-screen area, then prints a success marker and exits.
 */
package io.valrinia.desktop

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Rectangle
import java.awt.Robot
import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.delay

internal suspend fun verifySmoke(
        window: FrameWindowScope,
        application: ApplicationScope,
) {
    delay(3_500)
    // Throws IllegalStateException if the window is hidden or has zero width, so the marker is
    // never printed and the exit call is skipped.
    check(window.window.isShowing && window.window.width > 0)
    System.getenv("NOKI_SMOKE_IMAGE")?.let { path ->
        val bounds = Rectangle(window.window.locationOnScreen, window.window.size)
        ImageIO.write(Robot().createScreenCapture(bounds), "png", File(path))
    }
    println("NOKI_UI_SMOKE_OK")
    application.exitApplication()
}
