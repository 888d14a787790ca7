/*
 * Runs an interactive Microsoft sign-in through MSAL in the system browser, then trades the access
 * token for a Minecraft session. login blocks its thread. cancel can come from another thread: it
 * sets a shared flag, which login checks between steps, and cancels the pending token future. The
 * flag is never reset, so each instance serves one attempt.
 */
package io.valrinia.desktop

import com.microsoft.aad.msal4j.IAuthenticationResult
import com.microsoft.aad.msal4j.InteractiveRequestParameters
import com.microsoft.aad.msal4j.Prompt
import com.microsoft.aad.msal4j.PublicClientApplication
import com.microsoft.aad.msal4j.SystemBrowserOptions
import io.valrinia.core.LoginFailure
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftAuthenticator
import io.valrinia.core.MinecraftSession
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class MicrosoftLogin {
    private val cancelled = AtomicBoolean(false)
    private val application = PublicClientApplication.builder("YOUR_MICROSOFT_CLIENT_ID")
        .authority("https://login.microsoftonline.com/consumers/")
        .logPii(false)
        .build()
    /**
     * Volatile so that cancel, running on another thread, sees the future that login stored.
     */
    @Volatile
    private var request: CompletableFuture<IAuthenticationResult>? = null

    private fun checkpoint() {
        if (cancelled.get()) {
            throw CancellationException()
        }
    }

    fun login(): MinecraftSession {
        checkpoint()
        val parameters = InteractiveRequestParameters.builder(URI("http://localhost"))
            .scopes(setOf("XboxLive.signin"))
            .prompt(Prompt.SELECT_ACCOUNT)
            .httpPollingTimeoutInSeconds(180)
            .systemBrowserOptions(SystemBrowserOptions.builder()
                .htmlMessageSuccess("<html><body>Acceso recibido. Puedes volver a Noki para comprobar tu cuenta de Minecraft.</body></html>")
                .htmlMessageError("<html><body>No se ha completado el acceso. Vuelve a Noki.</body></html>")
                .build())
            .build()
        try {
            try {
                request = application.acquireToken(parameters)
                // Covers a cancel that ran before request was assigned and so found it null.
                if (cancelled.get()) {
                    request!!.cancel(true)
                }
                val microsoft = request!!.get()
                checkpoint()
                // The cancellation check is handed on to the authenticator as well.
                return MinecraftAuthenticator().authenticate(microsoft.accessToken(), checkpoint = ::checkpoint)
            } catch (error: LoginFailure) {
                // Rethrown unchanged so its specific problem is kept rather than replaced with the
                // generic Microsoft one.
                throw error
            } catch (error: Exception) {
                // A failure caused by cancellation surfaces as CancellationException rather than
                // as a login problem.
                checkpoint()
                throw LoginFailure(LoginProblem.MICROSOFT)
            }
        } finally {
            // Drop every account cached by MSAL, ignoring failures.
            runCatching { application.accounts.get().forEach { application.removeAccount(it).get() } }
            request = null
        }
    }

    fun cancel() {
        cancelled.set(true)
        request?.cancel(true)
    }
}
