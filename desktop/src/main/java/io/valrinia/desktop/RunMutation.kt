/*
 * Runs the block directly in the calling coroutine and returns the state it produces.
 */
package io.valrinia.desktop

import io.valrinia.contracts.LocalState

internal suspend fun runMutation(block: () -> LocalState): LocalState = block()
