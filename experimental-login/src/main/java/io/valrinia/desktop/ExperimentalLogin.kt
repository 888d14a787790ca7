/*
 * Runs the gateway's blocking login on a fresh daemon thread and waits at most 360 seconds, so
 * cancel() can end the wait even if the gateway ignores interrupts. A shared cancelled flag is
 * checked at each checkpoint, which is also passed to the gateway, so a cancelled attempt stops
 * publishing codes or returning a session. Once cancelled, every later login call throws
 * CancellationException at its first checkpoint.
 */
package io.valrinia.desktop

import io.valrinia.core.LoginFailure
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftSession
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/** Allows cancellation to remain responsive even if a replaceable library cannot be interrupted. */
internal class ExperimentalLogin(
    private val gateway: ExperimentalGateway = LibraryGateway(),
) : LoginAttempt {
    private val cancelled = AtomicBoolean()
    @Volatile private var request: Future<MinecraftSession>? = null

    private fun checkpoint() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException()
    }

    override fun login(onCode: (DevicePrompt) -> Unit): MinecraftSession {
        checkpoint()
        val worker = Executors.newSingleThreadExecutor { command ->
            Thread(command, "noki-preview-login").apply { isDaemon = true }
        }
        try {
            request = worker.submit(Callable {
                checkpoint()
                val session = gateway.authenticate({ prompt ->
                    checkpoint()
                    onCode(prompt)
                }, ::checkpoint)
                checkpoint()
                session
            })
            // Covers cancel() running before request was assigned, when it had nothing to cancel.
            if (cancelled.get()) request!!.cancel(true)
            val session = request!!.get(360, TimeUnit.SECONDS)
            checkpoint()
            return session
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (interruption: InterruptedException) {
            cancel()
            // get() clears the interrupt flag when it throws, so it is restored for callers.
            Thread.currentThread().interrupt()
            throw CancellationException()
        } catch (timeout: TimeoutException) {
            cancel()
            throw LoginFailure(LoginProblem.MICROSOFT)
        } catch (failure: ExecutionException) {
            // A failure after cancellation surfaces as CancellationException rather than a login
            // error, and any cause that is not a LoginFailure becomes MICROSOFT.
            checkpoint()
            throw (failure.cause as? LoginFailure) ?: LoginFailure(LoginProblem.MICROSOFT)
        } finally {
            // Runs on every exit, success included, so the worker never outlives the call.
            request?.cancel(true)
            request = null
            worker.shutdownNow()
        }
    }

    override fun cancel() {
        cancelled.set(true)
        request?.cancel(true)
    }
}
