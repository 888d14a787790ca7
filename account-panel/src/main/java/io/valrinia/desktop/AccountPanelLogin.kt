/*
 * Runs one Microsoft-to-Minecraft sign-in and reports it through shared Compose states. The
 * attempt state says which login owns the panel, and results, errors and cleanup apply only while
 * it still points at this attempt, so a newer attempt is never overwritten.
 */
package io.valrinia.desktop

import androidx.compose.runtime.MutableState
import io.valrinia.core.LoginFailure
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountPanelLogin(
    status: MutableState<String>,
    attempt: MutableState<MicrosoftLogin?>,
    session: MutableState<MinecraftSession?>,
) {
    val current = try {
        MicrosoftLogin()
    } catch (error: Exception) {
        status.value = LoginProblem.MICROSOFT.description
        return
    }
    attempt.value = current
    try {
        // The blocking browser flow runs on the IO dispatcher so that the calling thread is not
        // held.
        val result = withContext(Dispatchers.IO) { current.login() }
        if (attempt.value === current) {
            session.value = result
            status.value = "Cuenta verificada. La instalación y el inicio del juego todavía están en desarrollo."
        }
    } catch (error: CancellationException) {
        // Coroutine cancellation is passed on to the login so its pending browser request stops,
        // then rethrown.
        current.cancel()
        throw error
    } catch (error: Exception) {
        if (attempt.value === current) {
            status.value = (error as? LoginFailure)?.problem?.description ?: LoginProblem.MICROSOFT.description
        }
    } finally {
        if (attempt.value === current) {
            attempt.value = null
        }
    }
}
