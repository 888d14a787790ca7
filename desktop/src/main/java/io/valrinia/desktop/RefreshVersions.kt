/*
 * Fetches the available game versions from MinecraftGame.versions.
 */
package io.valrinia.desktop

import io.valrinia.core.MinecraftGame

internal suspend fun refreshVersions(game: MinecraftGame) = game.versions()
