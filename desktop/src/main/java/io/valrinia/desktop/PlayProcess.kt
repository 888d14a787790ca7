/*
 * Starts the game process for a signed-in account through GameInstallation.launch.
 */
package io.valrinia.desktop

import io.valrinia.core.GameInstallation
import io.valrinia.core.MinecraftSession

internal suspend fun launchProcess(
    installation: GameInstallation,
    account: MinecraftSession,
): Process = installation.launch(account)
