package io.valrinia.desktop

import androidx.compose.runtime.MutableState
import io.valrinia.contracts.Profile
import io.valrinia.core.MinecraftGame
import io.valrinia.core.MinecraftVersion
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Status updates hop onto the given scope and are dropped once installing is false, so late
 * progress never overwrites.
 */
internal suspend fun installGame(
    installer: MinecraftGame,
    profile: Profile,
    version: MinecraftVersion,
    cancelled: AtomicBoolean,
    scope: CoroutineScope,
    installing: MutableState<Boolean>,
    status: MutableState<String>,
) = installer.install(profile, version, LauncherVersion.value, {
    // Polled by the installer; a set flag or interrupted thread aborts the install with
    // CancellationException.
    if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException()
}) { updated -> scope.launch { if (installing.value) status.value = updated } }
