/*
 * Copies the given progress text into the game status, but only while an install is flagged as
 * running; otherwise nothing changes.
 */
package io.valrinia.desktop

import androidx.compose.runtime.MutableState

internal class InstallProgress(
    private val progress: String,
    private val installing: MutableState<Boolean>,
    private val gameStatus: MutableState<String>,
) {
    fun run() {
        if (installing.value) {
            gameStatus.value = progress
        }
    }
}
