/*
 * Runs a Microsoft sign-in from a card and hands the resulting Minecraft session to the caller
 * only through onSession, with progress shown in a Spanish status line. The button creates a login
 * attempt on the UI thread, and a coroutine resolves it on the IO dispatcher. A result or error is
 * applied only if that same attempt is still current, so a cancelled or replaced attempt cannot
 * overwrite state. Leaving composition clears the session and cancels any pending attempt, and a
 * polling effect clears the session once the account expiry passes.
 */
package io.valrinia.desktop

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.valrinia.core.LoginFailure
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftSession
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AccountPanel(session: MinecraftSession?, onSession: (MinecraftSession?) -> Unit) {
    // Non-null exactly while a sign-in is in progress; it selects the spinner branch and is the
    // identity the launched coroutine compares against before touching state.
    var attempt by remember { mutableStateOf<LoginAttempt?>(null) }
    var status by remember {
        mutableStateOf("Inicia sesión para comprobar tu cuenta de Minecraft Java.")
    }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the dispose block runs only when the panel leaves composition, not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            onSession(null)
            attempt?.cancel()
        }
    }
    // Drops the session once the account token has expired.
    LaunchedEffect(session) {
        val active = session ?: return@LaunchedEffect
        // Checks once per second; a changed session restarts the effect and cancels this loop.
        // With expiry 90 seconds away, the loop runs about 90 times before falling through.
        while (Instant.now().isBefore(active.account.expiresAt)) delay(1_000)
        if (session == active) {
            onSession(null)
            status = LoginProblem.EXPIRED.description
        }
    }

    Card(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                session?.account?.let { "Minecraft Java · ${it.name}" }
                    ?: "Tu cuenta de Minecraft",
                style = MaterialTheme.typography.h6,
            )
            Text(status, modifier = Modifier.padding(vertical = 8.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // An attempt in progress takes precedence over an existing session; with neither,
                // the sign-in button shows.
                when {
                    attempt != null -> {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        // Clears attempt before cancelling, so the coroutine's attempt == current
                        // checks fail and its late result or error is discarded.
                        TextButton(onClick = {
                            val previous = attempt
                            attempt = null
                            previous?.cancel()
                            status = "Acceso cancelado. Puedes cerrar la pestaña de Microsoft."
                        }) { Text("Cancelar") }
                    }
                    // Signing out only reports null to the caller; no attempt exists in this
                    // branch.
                    session != null -> OutlinedButton(onClick = {
                        onSession(null)
                        status = "Sesión cerrada en Noki."
                    }) { Text("Cerrar sesión") }
                    else -> Button(onClick = {
                        val current = try {
                            // If construction throws, only the status changes and no attempt is
                            // stored, so the sign-in button remains.
                            MicrosoftLogin()
                        } catch (error: Exception) {
                            status = LoginProblem.MICROSOFT.description
                            return@Button
                        }
                        attempt = current
                        status = "Completa el acceso en tu navegador. Después verificaremos Xbox y Minecraft."
                        scope.launch {
                            try {
                                // The session is resolved off the UI thread, then accepted only if
                                // this attempt was neither cancelled nor replaced meanwhile.
                                val verified = withContext(Dispatchers.IO) { resolveSession(current) }
                                if (attempt == current) {
                                    onSession(verified)
                                    status = "Cuenta verificada. Elige tu perfil y pulsa Jugar."
                                }
                            } catch (error: CancellationException) {
                                // Reached when the composition scope is cancelled; the attempt is
                                // cancelled too, and the exception is rethrown so the coroutine
                                // still ends as cancelled.
                                current.cancel()
                                throw error
                            } catch (error: Exception) {
                                // A LoginFailure supplies its own problem text; any other
                                // exception falls back to the Microsoft problem description.
                                if (attempt == current) status =
                                    (error as? LoginFailure)?.problem?.description
                                        ?: LoginProblem.MICROSOFT.description
                            } finally {
                                // Clears only the attempt this coroutine owns, so a newer attempt
                                // started meanwhile keeps its spinner.
                                if (attempt == current) attempt = null
                            }
                        }
                    }) { Text("Entrar con Microsoft") }
                }
            }
            Text(
                "Sesión solo mientras Noki esté abierto. Tu contraseña se introduce únicamente en Microsoft.",
                style = MaterialTheme.typography.caption,
            )
        }
    }
}
