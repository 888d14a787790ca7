/*
 * Runs an interactive Microsoft sign-in in the system browser through MSAL, then hands the
 * resulting access token to MinecraftAuthenticator to obtain a MinecraftSession. login and cancel
 * share the cancelled flag and the in-flight request future: cancel sets the flag and cancels the
 * future, while login checks the flag before starting, after the token arrives and inside
 * authenticate's callback. Unexpected failures become LoginFailure(MICROSOFT), or
 * CancellationException if cancel was called, and cached accounts are removed once the request
 * stage is entered.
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

/**
 * Passed to the MSAL builder as the public client id.
 */
const val NOKI_MICROSOFT_CLIENT_ID = "00000000-0000-0000-0000-000000000000"

class MicrosoftLogin : LoginAttempt {
    /**
     * Never reset, so after one cancel every later login on this instance throws at its first
     * checkpoint.
     */
    private val cancelled = AtomicBoolean(false)
    private val application = PublicClientApplication
        .builder(NOKI_MICROSOFT_CLIENT_ID)
        .authority("https://login.microsoftonline.com/consumers/")
        .logPii(false)
        .build()

    /**
     * Volatile so that cancel, called from another thread, sees the future that login assigned.
     */
    @Volatile private var request: CompletableFuture<IAuthenticationResult>? = null

    private fun checkpoint() {
        if (cancelled.get()) throw CancellationException()
    }

    override fun login(): MinecraftSession {
        checkpoint()
        // Uses a loopback redirect and polls the browser response for up to 180 seconds.
        val parameters = InteractiveRequestParameters.builder(URI("http://localhost"))
            .scopes(setOf("XboxLive.signin"))
            .prompt(Prompt.SELECT_ACCOUNT)
            .httpPollingTimeoutInSeconds(180)
            .systemBrowserOptions(
                SystemBrowserOptions.builder()
                    .htmlMessageSuccess(
                        "<html><body>Acceso recibido. Puedes volver a Noki para comprobar tu cuenta de Minecraft.</body></html>",
                    )
                    .htmlMessageError(
                        "<html><body>No se ha completado el acceso. Vuelve a Noki.</body></html>",
                    )
                    .build(),
            )
            .build()
        return try {
            request = application.acquireToken(parameters)
            // Cancel may have been pressed while the request was being created.
            if (cancelled.get()) request!!.cancel(true)
            // Blocks until the browser flow ends, and cancel(true) makes it throw, which the
            // generic catch handles.
            val microsoft = request!!.get()
            checkpoint()
            // The callback lets the Minecraft authentication steps stop between stages when cancel
            // is pressed.
            MinecraftAuthenticator().authenticate(microsoft.accessToken()) { checkpoint() }
        } catch (failure: LoginFailure) {
            // Rethrown unchanged so a specific problem is not replaced by the generic Microsoft
            // one.
            throw failure
        } catch (e: Exception) {
            // Reports a cancelled attempt as CancellationException rather than a login failure.
            checkpoint()
            throw LoginFailure(LoginProblem.MICROSOFT)
        } finally {
            // Cached MSAL accounts are cleared after every attempt.
            runCatching {
                // Wrapped in runCatching so cleanup errors never replace the login result or
                // failure.
                application.accounts.get().forEach { application.removeAccount(it).get() }
            }
            request = null
        }
    }

    override fun cancel() {
        cancelled.set(true)
        // Null when no request is in flight, and then only the flag stops login.
        request?.cancel(true)
    }
}
