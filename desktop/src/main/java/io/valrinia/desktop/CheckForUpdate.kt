/*
 * Queries the beta release feed for the running platform off the main thread and reports the
 * outcome through message, clearing busy on every path, including failure.
 */
package io.valrinia.desktop

import androidx.compose.runtime.MutableState

import io.valrinia.contracts.LocalState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdate(
        state: MutableState<LocalState>,
        busy: MutableState<Boolean>,
        message: MutableState<String?>,
) {
    try {
        val os = System.getProperty("os.name")!!
        // Release channel key for the running OS and CPU
        val platform =
                if (os.startsWith("Mac")) {
                    // Any Mac arch other than aarch64, and any OS that is neither Mac nor Windows,
                    // falls back to an x64 key.
                    if (System.getProperty("os.arch") == "aarch64") "macos-arm64" else "macos-x64"
                } else if (os.startsWith("Windows")) "windows-x64"
                else "linux-x64"
        val feed = withContext(Dispatchers.IO) { fetchFeed(platform, state) }
        message.value =
                if (feed.release == null) "No hay una actualización publicada para esta plataforma."
                else "Hay metadatos publicados. Su instalación está deshabilitada hasta configurar la cadena de confianza de producción."
    } catch (_: Exception) {
        message.value = "No se pudo consultar la actualización."
    } finally {
        // Runs after success or any caught exception, so the caller's busy flag never stays set.
        busy.value = false
    }
}
