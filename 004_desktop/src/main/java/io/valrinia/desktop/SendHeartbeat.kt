package io.valrinia.desktop

import io.valrinia.contracts.PresenceAccepted
import io.valrinia.core.HttpNokiApi

/**
 * Uses the plain heartbeat call, distinct from the launcher heartbeat.
 */
internal suspend fun sendHeartbeat(api: HttpNokiApi, token: String): PresenceAccepted = api.heartbeat(token)
