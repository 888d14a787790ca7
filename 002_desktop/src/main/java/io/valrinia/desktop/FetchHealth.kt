package io.valrinia.desktop

import io.valrinia.contracts.Health
import io.valrinia.core.HttpNokiApi

/**
 * Any exception from the health call propagates to the caller unhandled.
 */
internal suspend fun fetchHealth(api: HttpNokiApi): Health = api.health()
