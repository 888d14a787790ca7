/*
 * Wraps nokiAppRefreshVersions, passing along the coroutine scope, the status text state, the game
 * and the version list state unchanged, and suspends until that call returns.
 */
package io.valrinia.desktop

import androidx.compose.runtime.MutableState
import io.valrinia.core.MinecraftGame
import io.valrinia.core.MinecraftVersion
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshVersionsOnStart(scope: CoroutineScope, versionStatus: MutableState<String>, game: MinecraftGame, versions: MutableState<List<MinecraftVersion>>) {
    nokiAppRefreshVersions(scope, versionStatus, game, versions)
}
