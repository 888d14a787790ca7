/*
 * Produces a session by passing straight through to the given login's own login call.
 */
package io.valrinia.desktop

import io.valrinia.core.MinecraftSession

internal fun resolveSession(current: MicrosoftLogin): MinecraftSession = current.login()
