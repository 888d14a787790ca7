package io.valrinia.desktop

import io.valrinia.contracts.PresenceAccepted
import io.valrinia.core.HttpNokiApi

/** Sends a heartbeat for the given token. */
suspend fun sendHeartbeat(api: HttpNokiApi, token: String): PresenceAccepted =
    api.heartbeat(token)
