package io.valrinia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.valrinia.core.MinecraftSession

/** Cancels the pending login attempt and clears the session when the panel leaves. */
internal class AccountPanelDisposable(
    private val attempt: MutableState<LoginAttempt?>,
    private val session: MutableState<MinecraftSession?>,
) : DisposableEffectResult {
    /**
     * Cancel before clearing the session so a login finishing late cannot be the only thing left
     * to act on a panel that is gone.
     */
    override fun dispose() {
        attempt.value?.cancel()
        session.value = null
    }
}
