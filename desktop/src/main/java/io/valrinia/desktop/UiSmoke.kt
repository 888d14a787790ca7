/*
 * Runs a startup smoke test in the shown window. After a delay, it checks that license resources
 * exist, that an auth class loads and that the window is visible. It can also check updater
 * readiness, save a screenshot and write a marker file, then prints success markers and exits the
 * application.
 */
package io.valrinia.desktop

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Rectangle
import java.awt.Robot
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlinx.coroutines.delay

internal suspend fun uiSmoke(window: FrameWindowScope, args: Array<String>, application: ApplicationScope) {
    // The wait is clamped to 3500–30000 ms: 100 becomes 3500, 60000 becomes 30000, and a missing
    // or non-numeric value gives 3500.
    delay(System.getenv("NOKI_SMOKE_DELAY_MS")?.toLongOrNull()?.coerceIn(3500, 30000) ?: 3500)
    val thread = Thread.currentThread()
    check(thread.contextClassLoader.getResource("licenses/LGPL-3.0.txt") != null)
    check(thread.contextClassLoader.getResource("licenses/GPL-3.0.txt") != null)
    // Class.forName throws if the class is absent, which fails the run.
    Class.forName("net.raphimc.minecraftauth.java.JavaAuthManager")
    check(window.window.isShowing && window.window.width > 0)
    if ("--updater-smoke" in args) {
        check(NativeUpdates.ready())
        println("NOKI_NATIVE_UPDATER_OK")
    }
    System.getenv("NOKI_SMOKE_IMAGE")?.let { path ->
        val bounds = Rectangle(window.window.locationOnScreen, window.window.size)
        ImageIO.write(Robot().createScreenCapture(bounds), "png", File(path))
    }
    println("NOKI_UI_SMOKE_OK")
    // The marker file repeats the same lines printed to stdout.
    System.getenv("NOKI_SMOKE_MARKER")?.let { path ->
        Files.writeString(Path.of(path), "NOKI_UI_SMOKE_OK\n" + if ("--updater-smoke" in args) "NOKI_NATIVE_UPDATER_OK\n" else "")
    }
    application.exitApplication()
}
