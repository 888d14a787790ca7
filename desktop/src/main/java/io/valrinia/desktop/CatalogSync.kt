/*
 * Polls the launcher API in a loop until its coroutine is cancelled, and writes the results into
 * Compose state holders that the UI reads. Each cycle checks API health, loads the server catalog,
 * keeps a launcher session alive with heartbeats, and refreshes the online player count. Network
 * calls run on the IO dispatcher, while state writes stay on the caller's context. A failure in
 * any step marks the connection lost and clears the count, but the loop continues after the usual
 * pause.
 */
package io.valrinia.desktop

import androidx.compose.runtime.MutableState
import io.valrinia.contracts.LauncherSession
import io.valrinia.contracts.LocalState
import io.valrinia.contracts.ServerEntry
import io.valrinia.core.HttpNokiApi
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class CatalogSync(
    private val connected: MutableState<Boolean>,
    private val online: MutableState<Long?>,
    private val servers: MutableState<List<ServerEntry>>,
    private val state: MutableState<LocalState>,
    private val serverStatus: MutableState<String>,
) {
    suspend fun run() {
        connected.value = false
        online.value = null
        servers.value = emptyList()
        // A blank configured base URL falls back to a built-in default. The base is read only once
        // here, so later edits to the state take effect only on the next run.
        val base = state.value.apiBaseUrl.ifBlank { "https://launcher.example/api" }
        val api = HttpNokiApi(base)
        var activeSession: LauncherSession? = null
        while (coroutineContext.isActive) {
            try {
                val status = withContext(Dispatchers.IO) { fetchHealth(api) }
                // Any API version other than 1 throws here and is handled like a network failure
                // by the catch below.
                check(status.apiVersion == 1)
                connected.value = true
                servers.value = withContext(Dispatchers.IO) { fetchServerCatalog(api) }
                serverStatus.value = if (servers.value.isEmpty()) "Todavía no hay servidores publicados." else "Catálogo actualizado"
                if (System.getenv("NOKI_PRESENCE_DISABLED") != "true") {
                    // Renew the session when it is missing or expires within five minutes.
                    if (activeSession == null || !Instant.parse(activeSession.expiresAt).isAfter(Instant.now().plusSeconds(300))) {
                        // The old token is passed for renewal only while it has not yet expired;
                        // an expired session starts again with null.
                        val current = activeSession?.takeIf { Instant.parse(it.expiresAt).isAfter(Instant.now()) }
                        activeSession = withContext(Dispatchers.IO) { requestLauncherSession(api, current?.token) }
                    }
                    withContext(Dispatchers.IO) { sendLauncherHeartbeat(api, requireNotNull(activeSession).token) }
                }
                System.getenv("NOKI_SESSION_TOKEN")?.let { token ->
                    withContext(Dispatchers.IO) { sendHeartbeat(api, token) }
                }
                val metrics = withContext(Dispatchers.IO) { fetchMetrics(api) }
                val updated = Instant.parse(metrics.updatedAt)
                val now = Instant.now()
                // The player count is only shown when the metrics are recent and not dated in the future.
                online.value =
                    metrics.onlinePlayers.takeIf {
                        // Example: metrics updated 100 s ago pass, while 121 s ago or 31 s ahead
                        // give null, as does a negative count.
                        it != null && it >= 0 &&
                            updated.isAfter(now.minusSeconds(120)) &&
                            !updated.isAfter(now.plusSeconds(30))
                    }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the coroutine stops the loop instead of being
                // reported as a sync error.
                throw error
            } catch (error: Exception) {
                connected.value = false
                online.value = null
                serverStatus.value = "No se pudo actualizar el catálogo. Tus perfiles siguen disponibles."
            }
            // Waits between 30 and just under 35 seconds, so the polls do not land on a fixed
            // beat.
            delay(30_000 + Random.nextLong(5_000))
        }
    }
}
