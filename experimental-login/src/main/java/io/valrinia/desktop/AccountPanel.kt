/*
 * Runs a Minecraft Java sign-in card in Compose, keeping the session, the in-flight attempt, the
 * device-code prompt and a Spanish status line in remembered state. The buttons call startLogin,
 * which builds a device-code or local-browser attempt and runs it on the IO dispatcher through
 * accountPanelLogin. Results are written back only while that attempt is still the current one.
 * Two effects poll once per second and clear the device prompt or the session after their expiry
 * instants pass. Leaving the composition cancels any attempt and drops the session.
 */
package io.valrinia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.valrinia.core.LoginFailure
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftSession
import java.awt.Desktop
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AccountPanel() {
    // Null means signed out, and this decides which buttons the card shows.
    val session = remember { mutableStateOf<MinecraftSession?>(null) }
    // Non-null while a login runs; startLogin compares its own attempt to this by equality to
    // discard results from cancelled or replaced attempts.
    val attempt = remember { mutableStateOf<LoginAttempt?>(null) }
    val devicePrompt = remember { mutableStateOf<DevicePrompt?>(null) }
    val status = remember { mutableStateOf("Inicia sesión para comprobar tu cuenta de Minecraft Java.") }
    val scope = rememberCoroutineScope()

    // The attempt is cleared before cancel() so the running coroutine's equality checks already
    // fail when cancellation reaches it, and it writes no status or session.
    DisposableEffect(Unit) {
        onDispose {
            val activeAttempt = attempt.value
            attempt.value = null
            activeAttempt?.cancel()
            session.value = null
        }
    }

    // Drops the device code once it has expired, unless a newer prompt replaced it meanwhile.
    LaunchedEffect(devicePrompt.value) {
        val prompt = devicePrompt.value ?: return@LaunchedEffect
        // Polling in one-second steps means expiry is noticed up to about a second late; a new
        // prompt value restarts this effect with a fresh loop.
        while (Instant.now().isBefore(prompt.expiresAt)) delay(1_000)
        if (devicePrompt.value == prompt) {
            val timedOutAttempt = attempt.value
            attempt.value = null
            timedOutAttempt?.cancel()
            devicePrompt.value = null
            status.value = "El código ha caducado. Inicia un nuevo acceso."
        }
    }

    // Signs out automatically when the Minecraft token expires.
    LaunchedEffect(session.value) {
        val loadedSession = session.value ?: return@LaunchedEffect
        // Same one-second polling against the account's expiry instant.
        while (Instant.now().isBefore(loadedSession.account.expiresAt)) delay(1_000)
        if (session.value == loadedSession) {
            session.value = null
            status.value = LoginProblem.EXPIRED.description
        }
    }

    Card(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Falls back to the generic title whenever session or its account is null.
            Text(session.value?.account?.let { "Minecraft Java · ${it.name}" } ?: "Tu cuenta de Minecraft",
                style = MaterialTheme.typography.h6)
            Text(status.value, modifier = Modifier.padding(vertical = 8.dp))
            devicePrompt.value?.let { prompt ->
                Row {
                    Text(prompt.userCode, style = MaterialTheme.typography.h5)
                    Spacer(Modifier.width(16.dp))
                    // After the code expires the click does nothing; if opening the browser
                    // throws, for example when desktop browsing is unsupported, the status tells
                    // the user to open the page by hand.
                    OutlinedButton(onClick = {
                        if (Instant.now().isBefore(prompt.expiresAt)) {
                            runCatching { Desktop.getDesktop().browse(prompt.verificationUri) }
                                .onFailure { status.value = "Abre https://www.microsoft.com/link en tu navegador e introduce el código." }
                        }
                    }) { Text("Abrir microsoft.com/link") }
                }
            }
            Row {
                // The order gives an in-flight attempt priority over a loaded session, and the
                // sign-in buttons appear only when neither is set.
                if (attempt.value != null) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    // Clearing attempt before cancelling follows the same order as the dispose
                    // handler, so startLogin treats this attempt as replaced.
                    TextButton(onClick = {
                        val activeAttempt = attempt.value
                        attempt.value = null
                        activeAttempt?.cancel()
                        devicePrompt.value = null
                        status.value = "Acceso cancelado. Puedes cerrar la pestaña de Microsoft."
                    }) { Text("Cancelar") }
                } else if (session.value != null) {
                    // Only local state is cleared; changing session.value also stops the expiry
                    // effect's loop.
                    OutlinedButton(onClick = {
                        session.value = null
                        status.value = "Sesión cerrada en Noki."
                    }) { Text("Cerrar sesión") }
                } else {
                    Button(onClick = {
                        startLogin(scope, status, attempt, devicePrompt, session, useDeviceCode = true)
                    }) { Text("Código de dispositivo") }
                    Spacer(Modifier.width(12.dp))
                    OutlinedButton(onClick = {
                        startLogin(scope, status, attempt, devicePrompt, session, useDeviceCode = false)
                    }) { Text("Navegador local") }
                }
            }
            Text("Prueba experimental: Microsoft mostrará la identidad de Minecraft, no Noki. Noki es un cliente independiente.",
                style = MaterialTheme.typography.caption)
            Text("Sesión solo mientras Noki esté abierto. Tu contraseña se introduce únicamente en Microsoft.",
                style = MaterialTheme.typography.caption)
        }
    }
}

/**
 * Creates one login attempt, marks it current, and runs it in scope. Every later write is guarded
 * by attempt.value == newAttempt, so cancellation or a newer attempt silences this one.
 */
private fun startLogin(
    scope: CoroutineScope,
    status: MutableState<String>,
    attempt: MutableState<LoginAttempt?>,
    devicePrompt: MutableState<DevicePrompt?>,
    session: MutableState<MinecraftSession?>,
    useDeviceCode: Boolean,
) {
    // If construction fails, only the status changes, and attempt and prompt stay as they were.
    val newAttempt = try {
        if (useDeviceCode) ExperimentalLogin() else MicrosoftLogin()
    } catch (_: Exception) {
        status.value = LoginProblem.MICROSOFT.description
        return
    }
    attempt.value = newAttempt
    // Clears any prompt left over from an earlier attempt before the new one can supply its own.
    devicePrompt.value = null
    status.value = if (useDeviceCode) {
        "Preparando tu código de Microsoft…"
    } else {
        "Completa el acceso en tu navegador. Después verificaremos Xbox y Minecraft."
    }

    scope.launch {
        try {
            val minecraftSession = withContext(Dispatchers.IO) {
                accountPanelLogin(newAttempt, scope, attempt, devicePrompt, status)
            }
            // Ignore results of attempts that were cancelled or replaced meanwhile.
            if (attempt.value == newAttempt) {
                session.value = minecraftSession
                status.value = "Cuenta verificada. La instalación y el inicio del juego todavía están en desarrollo."
            }
        } catch (cancellation: CancellationException) {
            newAttempt.cancel()
            throw cancellation
        } catch (cause: Exception) {
            if (attempt.value == newAttempt) {
                // A LoginFailure reports its own problem; any other exception is shown as the
                // generic Microsoft problem.
                status.value = (cause as? LoginFailure)?.problem?.description ?: LoginProblem.MICROSOFT.description
            }
        } finally {
            // Guarded so a newer attempt's spinner and device code are not wiped by an older
            // attempt finishing.
            if (attempt.value == newAttempt) {
                attempt.value = null
                devicePrompt.value = null
            }
        }
    }
}
