/*
 * Returns the game's versions; when the game or its versions result is null, throws
 * IllegalStateException with the paths failure message, else a fixed prompt.
 */
package io.valrinia.desktop

import io.valrinia.core.MinecraftGame

internal suspend fun refreshVersions(game: MinecraftGame?, paths: Result<*>) =
    game?.versions() ?: error(paths.exceptionOrNull()?.message ?: "Selecciona la carpeta de Minecraft.")
