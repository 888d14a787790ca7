package io.valrinia.desktop

import io.valrinia.core.MinecraftSession

/** Replaceable boundary to the library that performs the device-code login. */
internal fun interface ExperimentalGateway {
    /**
     * checkpoint throws CancellationException once the attempt is cancelled; implementations
     * should call it between blocking steps.
     */
    fun authenticate(
        onCode: (DevicePrompt) -> Unit,
        checkpoint: () -> Unit,
    ): MinecraftSession
}
