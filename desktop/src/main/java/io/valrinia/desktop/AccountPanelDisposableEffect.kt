package io.valrinia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.valrinia.core.MinecraftSession

private class AccountPanelDisposableEffect(
    private val onSession: (MinecraftSession?) -> Unit,
    private val attempt: MutableState<LoginAttempt?>,
) : DisposableEffectResult {
    // Leaving the panel cancels any running login and clears the session.
    override fun dispose() {
        // Cancel runs before clearing the session, so a login still in flight is stopped before
        // the panel reports no session; a null attempt skips cancel.
        attempt.value?.cancel()
        onSession(null)
    }
}
