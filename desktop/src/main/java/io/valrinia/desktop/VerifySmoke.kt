package io.valrinia.desktop

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Rectangle
import java.awt.Robot
import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.delay

internal suspend fun verifySmoke(
        thisWindow: FrameWindowScope,
        thisApplication: ApplicationScope,
) {
    delay(3_500)
    // A failed check throws, so the success marker is never printed.
    check(thisWindow.window.isShowing && thisWindow.window.width > 0)
    // A screenshot is written only when NOKI_SMOKE_IMAGE names a path.
    System.getenv("NOKI_SMOKE_IMAGE")?.let { path ->
        val bounds = Rectangle(thisWindow.window.locationOnScreen, thisWindow.window.size)
        ImageIO.write(Robot().createScreenCapture(bounds), "png", File(path))
    }
    println("NOKI_UI_SMOKE_OK")
    thisApplication.exitApplication()
}
