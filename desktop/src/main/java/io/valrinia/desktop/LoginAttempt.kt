/*
 * Defines a login step that yields a session and can be cancelled.
 */
package io.valrinia.desktop

import io.valrinia.core.MinecraftSession

interface LoginAttempt {
    fun login(): MinecraftSession

    /**
     * Invoked by the account panel's dispose when a login is still held.
     */
    fun cancel()
}
