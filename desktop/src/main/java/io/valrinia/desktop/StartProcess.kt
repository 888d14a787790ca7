/*
 * Suspends while the installation launches with an optional session and optional server target,
 * returning whatever launch returns.
 */
package io.valrinia.desktop

import io.valrinia.core.GameInstallation
import io.valrinia.core.MinecraftSession
import io.valrinia.core.ServerTarget

internal suspend fun startProcess(
    installation: GameInstallation,
    account: MinecraftSession?,
    target: ServerTarget?,
) = installation.launch(account, target)
