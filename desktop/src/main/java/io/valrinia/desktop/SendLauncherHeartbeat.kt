package io.valrinia.desktop

import io.valrinia.contracts.PresenceAccepted
import io.valrinia.core.HttpNokiApi

/** Sends a launcher heartbeat for the given token. */
suspend fun sendLauncherHeartbeat(api: HttpNokiApi, token: String): PresenceAccepted =
    api.launcherHeartbeat(token)
