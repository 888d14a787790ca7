package io.valrinia.desktop

import androidx.compose.runtime.MutableState
import io.valrinia.core.MinecraftSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the login and publishes the device code through the panel's scope while the attempt is still current. */
internal suspend fun accountPanelLogin(
    current: LoginAttempt,
    scope: CoroutineScope,
    attempt: MutableState<LoginAttempt?>,
    devicePrompt: MutableState<DevicePrompt?>,
    status: MutableState<String>,
): MinecraftSession = current.login { code ->
    // Publish the code from the panel's scope rather than from the login thread.
    scope.launch {
        // Identity check: a code from an attempt that was replaced or cancelled after launch is
        // dropped instead of overwriting the newer prompt.
        if (attempt.value === current) {
            devicePrompt.value = code
            // Status and prompt are set together, so the message only ever appears alongside a
            // code.
            status.value = "Abre Microsoft e introduce este código. Usa la cuenta que tiene Minecraft Java."
        }
    }
}
