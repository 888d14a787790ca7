/*
 * Creates a client from the state's current API base URL on each call and requests the platform's
 * beta releases.
 */
package io.valrinia.desktop

import androidx.compose.runtime.MutableState

import io.valrinia.contracts.LocalState
import io.valrinia.contracts.ReleaseFeed
import io.valrinia.core.HttpNokiApi

internal suspend fun fetchFeed(platform: String, state: MutableState<LocalState>): ReleaseFeed =
        HttpNokiApi(state.value.apiBaseUrl).releases(platform, "beta")
