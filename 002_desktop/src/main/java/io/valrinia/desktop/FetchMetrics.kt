package io.valrinia.desktop

import io.valrinia.contracts.Metrics
import io.valrinia.core.HttpNokiApi

/**
 * Any exception from the metrics call propagates to the caller unhandled.
 */
internal suspend fun fetchMetrics(api: HttpNokiApi): Metrics = api.metrics()
