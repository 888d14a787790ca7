/*
 * Wraps MinecraftGame.install with a cancellation check and a progress callback that updates the
 * installing and status state.
 */
package io.valrinia.desktop

import androidx.compose.runtime.MutableState
import io.valrinia.contracts.Profile
import io.valrinia.core.GameInstallation
import io.valrinia.core.MinecraftGame
import io.valrinia.core.MinecraftVersion
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The check throws CancellationException when the shared flag is set or the current thread is
 * interrupted; each progress report starts its own coroutine on scope to run InstallProgress.
 */
internal suspend fun installGame(
    game: MinecraftGame,
    profile: Profile,
    version: MinecraftVersion,
    cancelled: AtomicBoolean,
    scope: CoroutineScope,
    installing: MutableState<Boolean>,
    gameStatus: MutableState<String>,
): GameInstallation = game.install(
    profile,
    version,
    LauncherVersion.value,
    { if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException() },
) { scope.launch { InstallProgress(it, installing, gameStatus).run() } }
