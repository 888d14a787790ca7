/*
 * Fetches a Metrics value by suspending on the given API's metrics call.
 */
package io.valrinia.desktop

import io.valrinia.contracts.Metrics
import io.valrinia.core.HttpNokiApi

internal suspend fun fetchMetrics(api: HttpNokiApi): Metrics = api.metrics()
