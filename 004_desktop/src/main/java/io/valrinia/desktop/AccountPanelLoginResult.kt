package io.valrinia.desktop

import io.valrinia.core.MinecraftSession

/**
 * Runs the login on the calling thread and returns its session directly.
 */
private fun loginResult(current: MicrosoftLogin): MinecraftSession = current.login()
