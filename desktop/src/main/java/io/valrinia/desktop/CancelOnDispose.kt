/*
 * Sets the shared cancellation flag when its Compose effect is disposed, so code that checks the
 * flag can stop.
 */
package io.valrinia.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

class CancelOnDispose(
    private val cancelled: AtomicBoolean,
) : DisposableEffectResult {
    override fun dispose() {
        cancelled.set(true)
    }
}
