/*
 * Builds the launcher's one window. The saved LocalState is loaded once, and every section reads
 * and writes remembered Compose state declared at the top of the window. Data flows from
 * state.value.minecraftDirectory to paths, from paths to game, and from game to the version list
 * loaded by a LaunchedEffect. The chosen game and version feed play, which installs on
 * Dispatchers.IO, starts the process and waits for it to exit, reporting each stage through
 * gameStatus. Settings changes go through persist, whose saved result replaces state.value and so
 * re-keys paths, game and the version reload. The Cancel button and the install share the
 * cancelled flag, and installing locks the Play button, the version picker and the settings.
 */
package io.valrinia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import io.valrinia.contracts.LocalState
import io.valrinia.contracts.ServerEntry
import io.valrinia.core.LocalStateStore
import io.valrinia.core.MOJANG_VERSION_MANIFEST
import io.valrinia.core.MinecraftDirectories
import io.valrinia.core.MinecraftGame
import io.valrinia.core.MinecraftSession
import io.valrinia.core.MinecraftVersion
import io.valrinia.core.ServerTarget
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starts the launcher; --ui-smoke checks the window and quits, --updater-smoke also checks the updater. */
fun main(args: Array<String>) = application {
    // Remembered at application level, so the store is built and the state file is read once, not
    // on each recomposition.
    val store = remember { LocalStateStore() }
    val state = remember { mutableStateOf(store.load()) }
    // Runs inside remember so the updater starts only once. skip is true only for a UI smoke run
    // without the updater check: args [--ui-smoke] give skip = true, while [--ui-smoke,
    // --updater-smoke] and [] give false.
    remember { NativeUpdates.start(skip = "--ui-smoke" in args && "--updater-smoke" !in args) }
    // Pairs with the start above: when the application composition is left, the updater is closed.
    DisposableEffect(Unit) { onDispose { NativeUpdates.close() } }
    Window(onCloseRequest = exitApplicationReference(this), title = "Noki") {
        val scope = rememberCoroutineScope()
        // Set only through AccountPanel's callback below; it stays null until that callback
        // supplies a session.
        var session by remember { mutableStateOf<MinecraftSession?>(null) }
        val connected = remember { mutableStateOf(false) }
        val online = remember { mutableStateOf<Long?>(null) }
        val servers = remember { mutableStateOf(emptyList<ServerEntry>()) }
        val serverStatus = remember { mutableStateOf("Conectando con Noki…") }
        // Null means no server is chosen; the radio buttons below set and clear it.
        var target by remember { mutableStateOf<ServerTarget?>(null) }
        // Keyed on the configured folder, so each saved change builds a new MinecraftDirectories.
        // runCatching turns a constructor exception into a failed Result, which the settings panel
        // receives instead of the window crashing.
        val paths = remember(state.value.minecraftDirectory) { runCatching { MinecraftDirectories(state.value.minecraftDirectory) } }
        val game = remember(paths) {
            // No game exists while paths holds a failure. The NOKI_VERSION_MANIFEST environment
            // variable replaces the Mojang manifest URL, for example with the address that
            // StubServer's main prints.
            paths.getOrNull()?.let { MinecraftGame(it, System.getenv("NOKI_VERSION_MANIFEST") ?: MOJANG_VERSION_MANIFEST) }
        }
        val versions = remember { mutableStateOf(emptyList<MinecraftVersion>()) }
        val versionStatus = remember { mutableStateOf("") }
        // Keyed on the list, so each new list resets the choice to its first entry of type
        // "release", or to null when it has none. A pick from the menu lasts until the list is
        // replaced.
        var version by remember(versions.value) { mutableStateOf(versions.value.firstOrNull { it.type == "release" }) }
        var picking by remember { mutableStateOf(false) }
        val installing = remember { mutableStateOf(false) }
        val gameStatus = remember { mutableStateOf("") }
        // An AtomicBoolean rather than Compose state, because the Cancel button writes it on the
        // UI thread while installGame reads it on Dispatchers.IO.
        val cancelled = remember { AtomicBoolean(false) }
        var settingsMessage by remember { mutableStateOf<String?>(null) }
        // Disables the update button while a check runs; checkForUpdate clears it again, as
        // LauncherTest asserts.
        val busy = remember { mutableStateOf(false) }
        val updateMessage = remember { mutableStateOf<String?>(null) }

        // Keyed on Unit, so the catalog sync starts once with the window and is cancelled when the
        // window leaves composition.
        LaunchedEffect(Unit) { CatalogSync(connected, online, servers, state, serverStatus).run() }
        // Keyed on game, so a new folder that yields a new MinecraftGame reloads the versions, and
        // a null game loads nothing.
        LaunchedEffect(game) { game?.let { refreshVersionsOnStart(this, versionStatus, it, versions) } }
        DisposableEffect(Unit) { CancelOnDispose(cancelled) }
        if ("--ui-smoke" in args) LaunchedEffect(Unit) { smokeCheck(this@Window, args, this@application) }

        // The change is applied to the state that is current when the coroutine runs, not when
        // persist was called. Only a successful save replaces state.value, using the value
        // store.save returns; a failure keeps the old state and shows its message.
        fun persist(change: (LocalState) -> LocalState) {
            scope.launch {
                runCatching { runMutation { store.save(change(state.value)) } }
                    .onSuccess { state.value = it }
                    .onFailure { settingsMessage = "No se pudieron guardar los ajustes: ${it.message}" }
            }
        }

        fun play(game: MinecraftGame, version: MinecraftVersion) {
            // Falls back to the first profile when no profile has the selected id.
            val profile = state.value.profiles.firstOrNull { it.id == state.value.selectedProfileId } ?: state.value.profiles.first()
            // Cleared before every run, so a Cancel pressed during an earlier install does not
            // stop this one.
            cancelled.set(false)
            // Set synchronously, before the coroutine starts, so the Play button is disabled at
            // once and a second click cannot start another run.
            installing.value = true
            gameStatus.value = "Preparando Minecraft ${version.id}…"
            scope.launch {
                try {
                    // The finally clears installing whether installGame returns, is cancelled or
                    // throws. It runs before the process starts, so Play and the settings are
                    // enabled again while the game is still running.
                    val installation = try {
                        withContext(Dispatchers.IO) { installGame(game, profile, version, cancelled, scope, installing, gameStatus) }
                    } finally {
                        installing.value = false
                    }
                    // session and target are delegated state and are read here, when the install
                    // ends, so a sign-in or server choice made during the install is the one used.
                    val process = withContext(Dispatchers.IO) { startProcess(installation, session, target) }
                    gameStatus.value = "Minecraft ${version.id} en marcha."
                    // Blocks an IO thread until the game exits and returns its exit code; for
                    // example, 0 shows "Minecraft se cerró con el código 0".
                    val exit = withContext(Dispatchers.IO) { ProcessExit(process).run() }
                    gameStatus.value = "Minecraft se cerró con el código $exit."
                } catch (error: CancellationException) {
                    gameStatus.value = "Instalación cancelada."
                } catch (error: Exception) {
                    gameStatus.value = error.message ?: "No se pudo preparar Minecraft."
                }
            }
        }

        MaterialTheme {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
                AccountPanel(session) { session = it }

                Text("Servidores", style = MaterialTheme.typography.h6)
                // With connected true and online 3 this reads "Conectado · 3 en línea"; a null
                // count shows "jugadores en línea sin datos" instead.
                Text(if (connected.value) "Conectado · ${online.value?.let { "$it en línea" } ?: "jugadores en línea sin datos"}" else "Sin conexión con Noki")
                Text(serverStatus.value)
                servers.value.forEach { server ->
                    val joins = ServerTarget(server.host, server.port)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Clicking the chosen server again clears target, so Play then passes no
                        // server.
                        RadioButton(target == joins, { target = if (target == joins) null else joins })
                        Text("${server.name} · ${server.host}:${server.port}")
                    }
                }

                Text("Minecraft Java", style = MaterialTheme.typography.h6, modifier = Modifier.padding(top = 24.dp))
                Text(versionStatus.value)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        // Locked during an install so the version cannot change while it is being
                        // installed.
                        OutlinedButton({ picking = true }, enabled = !installing.value) {
                            Text(version?.let { "${it.id} (${it.type})" } ?: "Elige una versión")
                        }
                        DropdownMenu(picking, { picking = false }) {
                            versions.value.forEach {
                                DropdownMenuItem({ version = it; picking = false }) { Text("${it.id} (${it.type})") }
                            }
                        }
                    }
                    val chosen = version
                    // version is a delegated property and cannot be smart-cast, so its current
                    // value is copied to chosen. The button is enabled only when both game and
                    // chosen exist and no install is running.
                    Button({ if (game != null && chosen != null) play(game, chosen) }, enabled = !installing.value && game != null && chosen != null) {
                        Text("Jugar")
                    }
                    // Only raises the flag; the running installGame has to see it to stop, and the
                    // catch in play then reports the cancellation.
                    if (installing.value) TextButton({ cancelled.set(true) }) { Text("Cancelar") }
                }
                Text(gameStatus.value)

                // Saving trims the folder and stores null for a blank one: "  /juegos  " is saved
                // as "/juegos" and "   " as null. chooseMode rewrites gameDirectoryMode only on
                // the profile with the given id.
                MinecraftDirectorySettings(
                    state.value,
                    paths,
                    !installing.value,
                    save = { folder -> persist { it.copy(minecraftDirectory = folder.trim().ifEmpty { null }) } },
                    chooseMode = { id, mode ->
                        persist { current -> current.copy(profiles = current.profiles.map { if (it.id == id) it.copy(gameDirectoryMode = mode) else it }) }
                    },
                    report = { settingsMessage = it },
                )
                settingsMessage?.let { Text(it) }

                Text("Actualizaciones", style = MaterialTheme.typography.h6, modifier = Modifier.padding(top = 24.dp))
                Text(NativeUpdates.status)
                // busy is raised synchronously, so the button is disabled before the coroutine
                // runs; checkForUpdate finishes before NativeUpdates.check is called.
                Button({
                    busy.value = true
                    scope.launch {
                        checkForUpdate(state, busy, updateMessage)
                        NativeUpdates.check()
                    }
                }, enabled = !busy.value) { Text("Buscar actualizaciones") }
                updateMessage.value?.let { Text(it) }
            }
        }
    }
}
