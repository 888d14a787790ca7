/*
 * Fetches a Health value by suspending on the given API's health call.
 */
package io.valrinia.desktop

import io.valrinia.contracts.Health
import io.valrinia.core.HttpNokiApi

internal suspend fun fetchHealth(api: HttpNokiApi): Health = api.health()
