package io.valrinia.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

// When the effect leaves composition the shared token turns cancelled.
private class CancelOnDispose(private val cancelled: AtomicBoolean) : DisposableEffectResult {
    /**
     * Setting the shared flag lets running install checks see disposal and abort.
     */
    override fun dispose() = cancelled.set(true)
}
