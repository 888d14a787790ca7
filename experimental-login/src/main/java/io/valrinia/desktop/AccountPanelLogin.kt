package io.valrinia.desktop

import androidx.compose.runtime.MutableState
import io.valrinia.core.MinecraftSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the login and publishes the device code through the panel's scope while the attempt is still current. */
internal suspend fun accountPanelLogin(
    current: LoginAttempt,
    scope: CoroutineScope,
    attemptDelegate: MutableState<LoginAttempt?>,
    devicePromptDelegate: MutableState<DevicePrompt?>,
    statusDelegate: MutableState<String>,
): MinecraftSession = current.login { code ->
    // Publish the code from the panel's scope rather than from the login thread.
    scope.launch {
        // Identity check: a code from an attempt that was replaced or cancelled after launch is
        // dropped instead of overwriting the newer prompt.
        if (attemptDelegate.value === current) {
            devicePromptDelegate.value = code
            // Status and prompt are set together, so the message only ever appears alongside a
            // code.
            statusDelegate.value = "Abre Microsoft e introduce este código. Usa la cuenta que tiene Minecraft Java."
        }
    }
}
