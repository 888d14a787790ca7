/*
 * JNA binding to the macOS updater library's start, state and check functions.
 */
package io.valrinia.desktop

import com.sun.jna.Library

interface MacUpdater : Library {
    fun noki_updater_start()
    fun noki_updater_state(): Int
    fun noki_updater_check()
}
