/*
 * Cleanup for the account panel's effect: it cancels any login still in progress and clears the
 * stored Minecraft session.
 */
package io.valrinia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.valrinia.core.MinecraftSession

internal class AccountPanelDisposeEffect(
    private val attempt: MutableState<MicrosoftLogin?>,
    private val session: MutableState<MinecraftSession?>,
) : DisposableEffectResult {
    override fun dispose() {
        attempt.value?.cancel()
        session.value = null
    }
}
