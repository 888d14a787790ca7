/*
 * After a startup delay, checks the shown window and the classpath, and optionally the native
 * updater and a screenshot, then prints marker lines, writes them to a file if asked, and exits. A
 * failed check throws before any marker is printed.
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

internal suspend fun smokeCheck(frame: FrameWindowScope, arguments: Array<String>, application: ApplicationScope) {
    // For example, NOKI_SMOKE_DELAY_MS=1000 becomes 3500, 60000 becomes 30000, and a missing or
    // non-numeric value gives 3500.
    delay(System.getenv("NOKI_SMOKE_DELAY_MS")?.toLongOrNull()?.coerceIn(3_500, 30_000) ?: 3_500L)
    // Fails with ClassNotFoundException if MSAL is not on the classpath.
    Class.forName("com.microsoft.aad.msal4j.PublicClientApplication")
    // JavaAuthManager must not be loadable from the classpath.
    check(runCatching { Class.forName("net.raphimc.minecraftauth.java.JavaAuthManager") }.isFailure)
    check(frame.window.isShowing && frame.window.width > 0)
    if ("--updater-smoke" in arguments) {
        check(NativeUpdates.ready())
        println("NOKI_NATIVE_UPDATER_OK")
    }
    System.getenv("NOKI_SMOKE_IMAGE")?.let { path ->
        val bounds = Rectangle(frame.window.locationOnScreen, frame.window.size)
        // Captures only the window's area at its current screen position.
        ImageIO.write(Robot().createScreenCapture(bounds), "png", File(path))
    }
    println("NOKI_UI_SMOKE_OK")
    // The file holds the same markers that were printed.
    System.getenv("NOKI_SMOKE_MARKER")?.let { Files.writeString(Path.of(it), "NOKI_UI_SMOKE_OK\n" + if ("--updater-smoke" in arguments) "NOKI_NATIVE_UPDATER_OK\n" else "") }
    application.exitApplication()
}
