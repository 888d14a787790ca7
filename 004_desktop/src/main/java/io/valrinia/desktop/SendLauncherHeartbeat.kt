package io.valrinia.desktop

import io.valrinia.contracts.PresenceAccepted
import io.valrinia.core.HttpNokiApi

/**
 * Uses the launcher heartbeat call, distinct from the plain heartbeat.
 */
internal suspend fun sendLauncherHeartbeat(api: HttpNokiApi, token: String): PresenceAccepted = api.launcherHeartbeat(token)
