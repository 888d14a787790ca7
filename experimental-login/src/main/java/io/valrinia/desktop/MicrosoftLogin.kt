/*
 * Runs the MSAL4J interactive sign-in in the system browser against the consumers authority, then
 * passes the Microsoft access token to MinecraftAuthenticator. The cancelled flag and the volatile
 * request future let cancel, called from another thread, stop the browser request and every later
 * checkpoint. After each attempt, success or failure, all cached accounts are removed.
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

class MicrosoftLogin : LoginAttempt {
    /**
     * Never reset, so once an instance is cancelled every later login on it throws at the first
     * checkpoint.
     */
    private val cancelled = AtomicBoolean(false)
    private val application = PublicClientApplication.builder("00000000-0000-0000-0000-000000000000")
        .authority("https://login.microsoftonline.com/consumers/")
        .logPii(false)
        .build()

    /**
     * Volatile so that cancel, running on another thread, sees the future set by login.
     */
    @Volatile
    private var request: CompletableFuture<IAuthenticationResult>? = null

    private fun checkpoint() {
        if (cancelled.get()) {
            throw CancellationException()
        }
    }

    override fun login(onCode: (DevicePrompt) -> Unit): MinecraftSession {
        checkpoint()
        val parameters = InteractiveRequestParameters.builder(URI("http://localhost"))
            .scopes(setOf("XboxLive.signin"))
            .prompt(Prompt.SELECT_ACCOUNT)
            .httpPollingTimeoutInSeconds(180)
            .systemBrowserOptions(
                SystemBrowserOptions.builder()
                    .htmlMessageSuccess("<html><body>Acceso recibido. Puedes volver a Noki para comprobar tu cuenta de Minecraft.</body></html>")
                    .htmlMessageError("<html><body>No se ha completado el acceso. Vuelve a Noki.</body></html>")
                    .build()
            ).build()
        try {
            try {
                // The check below covers a cancel that ran while request was still null.
                request = application.acquireToken(parameters)
                // A cancel that arrived before the request existed still has to stop it.
                if (cancelled.get()) {
                    request!!.cancel(true)
                }
                // Blocks until the browser flow ends; if the future is cancelled, get throws, and
                // the catch below turns that into cancellation through checkpoint.
                val microsoft = request!!.get()
                checkpoint()
                return MinecraftAuthenticator().authenticate(
                    accessToken = microsoft.accessToken(),
                    checkpoint = ::checkpoint,
                )
            } catch (cause: LoginFailure) {
                throw cause
            } catch (_: Exception) {
                // Checking first means a cancelled future shows up as cancellation rather than as
                // MICROSOFT.
                checkpoint()
                throw LoginFailure(LoginProblem.MICROSOFT)
            }
        } finally {
            // runCatching keeps a cleanup failure from hiding the result or the original
            // exception.
            runCatching { application.accounts.get().forEach { application.removeAccount(it).get() } }
            // Clearing the field keeps a later cancel away from a finished future.
            request = null
        }
    }

    override fun cancel() {
        // The flag is set before the future is cancelled, so login's check just after assigning
        // request cannot miss it.
        cancelled.set(true)
        request?.cancel(true)
    }
}
