/*
 * Shows a card where the user signs in with Microsoft, sees progress while an attempt runs, and
 * then sees the signed-in Minecraft Java account name. Three states drive it: the session, the
 * pending attempt and the status text. Together they pick the buttons shown. An effect clears the
 * session once its account expires. Disposing the panel cancels any pending attempt and drops the
 * session.
 */
package io.valrinia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftSession
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun AccountPanel() {
    // The states are kept as State holders, not only as delegated vars, so the holders themselves
    // can be passed to the login coroutine, which writes them from outside composition.
    val sessionState = remember { mutableStateOf<MinecraftSession?>(null) }
    val attemptState = remember { mutableStateOf<MicrosoftLogin?>(null) }
    val statusState = remember { mutableStateOf("Inicia sesión para comprobar tu cuenta de Minecraft Java.") }
    var session by sessionState
    var attempt by attemptState
    var status by statusState
    val scope = rememberCoroutineScope()
    DisposableEffect(Unit) {
        // Leaving composition cancels a pending attempt and forgets the session, so no sign-in
        // outlives the panel.
        onDispose { attempt?.cancel(); session = null }
    }
    // Keyed on session, so each new session restarts this effect and cancels the old loop, and a
    // null session ends it at once.
    LaunchedEffect(session) {
        val activeSession = session ?: return@LaunchedEffect
        // Checks once per second until expiresAt; an account already past expiry skips the wait
        // entirely.
        while (Instant.now().isBefore(activeSession.account.expiresAt)) delay(1_000)
        // Clears only the session this loop watched, leaving a newer one untouched.
        if (session == activeSession) {
            session = null
            status = LoginProblem.EXPIRED.description
        }
    }
    Card(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(session?.account?.let { "Minecraft Java · ${it.name}" } ?: "Tu cuenta de Minecraft", style = MaterialTheme.typography.h6)
            Text(status, Modifier.padding(vertical = 8.dp))
            Row {
                // Order matters: a pending attempt shows the cancel branch even if a session also
                // exists.
                when {
                    attempt != null -> {
                        CircularProgressIndicator(Modifier.size(24.dp))
                        // Nulls the state before cancelling, through a local copy, so the attempt
                        // is no longer current when cancel runs.
                        TextButton({ val current = attempt; attempt = null; current?.cancel(); status = "Acceso cancelado. Puedes cerrar la pestaña de Microsoft." }) { Text("Cancelar") }
                    }
                    session != null -> OutlinedButton({ session = null; status = "Sesión cerrada en Noki." }) { Text("Salir") }
                    else -> Button({
                        status = "Completa el acceso en tu navegador. Después verificaremos Xbox y Minecraft."
                        // Passes the panel's states so the login flow can check that its attempt is
                        // still the current one before it publishes.
                        scope.launch { accountPanelLogin(statusState, attemptState, sessionState) }
                    }) { Text("Iniciar sesión con Microsoft") }
                }
            }
            Text("Sesión solo mientras Noki esté abierto. Tu contraseña se introduce únicamente en Microsoft.", style = MaterialTheme.typography.caption)
        }
    }
}
