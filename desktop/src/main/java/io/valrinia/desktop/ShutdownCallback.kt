package io.valrinia.desktop

import com.sun.jna.Callback

/**
 * JNA callback that WinSparkle invokes when an update requires the app to exit.
 */
fun interface ShutdownCallback : Callback {
    fun invoke()
}
