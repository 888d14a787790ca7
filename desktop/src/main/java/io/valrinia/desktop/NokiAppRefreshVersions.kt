/*
 * Sets a loading message, then launches the load in the given scope and returns without waiting
 * for it. The list is fetched on Dispatchers.IO, and then either the version count or the error
 * message replaces the status.
 */
package io.valrinia.desktop

import androidx.compose.runtime.MutableState
import io.valrinia.core.MinecraftGame
import io.valrinia.core.MinecraftVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the version list off the UI thread, in scope, and reports it through versionStatus. */
internal suspend fun nokiAppRefreshVersions(
    scope: CoroutineScope,
    versionStatus: MutableState<String>,
    game: MinecraftGame,
    versions: MutableState<List<MinecraftVersion>>,
) {
    versionStatus.value = "Cargando versiones de Minecraft…"
    scope.launch {
        try {
            // versions is replaced only on success; after a failure the previous list stays.
            versions.value = withContext(Dispatchers.IO) { refreshVersions(game) }
            versionStatus.value = "${versions.value.size} versiones disponibles."
        } catch (error: Exception) {
            versionStatus.value = error.message ?: "No se pudo cargar la lista de versiones."
        }
    }
}
