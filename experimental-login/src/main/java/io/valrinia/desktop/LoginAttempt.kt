/*
 * Contract for one sign-in run that another thread can cancel.
 */
package io.valrinia.desktop

import io.valrinia.core.MinecraftSession

interface LoginAttempt {
    fun login(onCode: (DevicePrompt) -> Unit = {}): MinecraftSession
    fun cancel()
}
