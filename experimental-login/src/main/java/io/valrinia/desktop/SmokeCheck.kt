/*
 * Smoke test for a packaged build. It waits 3.5 s for the window to settle, then checks that both
 * licence resources and the auth library class load and that the window is shown with nonzero
 * width. If NOKI_SMOKE_IMAGE is set, it saves a screenshot to that path. Any failure throws before
 * the marker line is printed.
 */
package io.valrinia.desktop

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Rectangle
import java.awt.Robot
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.delay

// Verifies the bundled licences, the auth library and the shown window, then quits.
internal suspend fun ApplicationScope.smokeCheck(window: FrameWindowScope) {
    delay(3_500)
    check(Thread.currentThread().contextClassLoader.getResource("licenses/LGPL-3.0.txt") != null)
    check(Thread.currentThread().contextClassLoader.getResource("licenses/GPL-3.0.txt") != null)
    Class.forName("net.raphimc.minecraftauth.java.JavaAuthManager")
    check(window.window.isShowing && window.window.width > 0)
    System.getenv("NOKI_SMOKE_IMAGE")?.let { output ->
        val bounds = Rectangle(window.window.locationOnScreen, window.window.size)
        ImageIO.write(Robot().createScreenCapture(bounds), "png", File(output))
    }
    println("NOKI_UI_SMOKE_OK")
    exitApplication()
}
