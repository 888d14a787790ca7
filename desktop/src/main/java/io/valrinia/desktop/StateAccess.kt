package io.valrinia.desktop

import androidx.compose.runtime.MutableState
import io.valrinia.contracts.LocalState
import io.valrinia.contracts.ServerEntry

// The launcher's window state, as CatalogSync and InstallProgress read and change it.

internal fun setConnected(connected: MutableState<Boolean>, value: Boolean) { connected.value = value }

internal fun setOnline(online: MutableState<Long?>, value: Long?) { online.value = value }

internal fun setServers(servers: MutableState<List<ServerEntry>>, value: List<ServerEntry>) { servers.value = value }

internal fun setServerStatus(serverStatus: MutableState<String>, value: String) { serverStatus.value = value }

internal fun setGameStatus(gameStatus: MutableState<String>, value: String) { gameStatus.value = value }

internal fun readLocalState(state: MutableState<LocalState>): LocalState = state.value

internal fun readServers(servers: MutableState<List<ServerEntry>>): List<ServerEntry> = servers.value

internal fun readInstalling(installing: MutableState<Boolean>): Boolean = installing.value
