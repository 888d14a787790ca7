package io.valrinia.desktop

import io.valrinia.contracts.PresenceAccepted
import io.valrinia.core.HttpNokiApi

/**
 * The token is passed through as given; any exception reaches the caller.
 */
internal suspend fun sendHeartbeat(api: HttpNokiApi, token: String): PresenceAccepted = api.heartbeat(token)
