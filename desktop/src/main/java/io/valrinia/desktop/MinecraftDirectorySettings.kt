/*
 * Renders a settings section for where Minecraft files live: a custom root folder field with save
 * and reset buttons, then, if the directory layout resolves, the shared root and the selected
 * profile's game directory, with buttons to open them and to switch the profile between shared and
 * isolated modes. Every change goes out through the save, chooseMode and report callbacks, and the
 * composable keeps only the unsaved text. Opening a folder goes through openFolder, which passes
 * any failure message to report instead of throwing.
 */
package io.valrinia.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.valrinia.contracts.GameDirectoryMode
import io.valrinia.contracts.LocalState
import io.valrinia.core.MinecraftDirectories
import java.awt.Desktop
import java.nio.file.Files
import java.nio.file.Path

@Composable
internal fun MinecraftDirectorySettings(
    state: LocalState,
    paths: Result<MinecraftDirectories>,
    enabled: Boolean,
    save: (String) -> Unit,
    chooseMode: (String, GameDirectoryMode) -> Unit,
    report: (String) -> Unit,
) {
    // Keyed on state.minecraftDirectory, so the edit buffer resets whenever the stored directory
    // changes; a null directory shows as empty text.
    var custom by remember(state.minecraftDirectory) { mutableStateOf(state.minecraftDirectory.orEmpty()) }
    Text("Archivos de Minecraft", style = MaterialTheme.typography.h6, modifier = Modifier.padding(top = 24.dp))
    OutlinedTextField(
        custom,
        { custom = it },
        singleLine = true,
        enabled = enabled,
        label = { Text("Carpeta personalizada") },
        modifier = Modifier.fillMaxWidth(),
    )
    Row {
        Button({ save(custom) }, enabled = enabled) { Text("Guardar", maxLines = 1) }
        // Saving an empty string selects the official folder, as the hint below the row states.
        TextButton({ save("") }, enabled = enabled) { Text("Usar oficial", maxLines = 1) }
    }
    Text("Vacío usa la carpeta oficial. Cambiar la ruta no mueve ni borra tus archivos.")

    // A failed layout shows its error message in place of any paths, or a prompt to pick a folder
    // when the error has no message.
    paths.fold(
        onFailure = { Text(it.message ?: "Selecciona una carpeta de Minecraft.") },
        onSuccess = { layout ->
            Text("Carpeta compartida: ${layout.root}")
            TextButton({ openFolder(report, layout.root) }) {
                Text("Abrir carpeta compartida", maxLines = 1)
            }

            state.profiles.firstOrNull { it.id == state.selectedProfileId }?.let { profile ->
                val effective = runCatching { layout.gameDirectory(profile) }
                Text("Carpeta de juego · ${profile.name}", modifier = Modifier.padding(top = 12.dp))
                effective.fold(
                    onFailure = { Text(it.message ?: "No se pudo resolver la carpeta del perfil.") },
                    onSuccess = { directory ->
                        Text("$directory")
                        Text("Registro: ${directory.resolve("logs/latest.log")}")
                        TextButton({ openFolder(report, directory) }) {
                            Text("Abrir carpeta del perfil", maxLines = 1)
                        }
                        if (profile.gameDirectoryMode == GameDirectoryMode.DEFAULT && directory != layout.root) {
                            // Reached only when a DEFAULT-mode profile resolves to a directory
                            // other than the shared root.
                            Text("Conservamos la carpeta de tu perfil anterior para que sigas viendo sus mundos.")
                        }
                    },
                )
                Text("La carpeta compartida comparte mundos y ajustes entre versiones. Usa una aislada para mods o mundos separados.")
                Row {
                    // The mode buttons follow enabled, while both open-folder buttons are always
                    // clickable.
                    TextButton(
                        { chooseMode(profile.id, GameDirectoryMode.SHARED) },
                        enabled = enabled,
                    ) { Text("Compartir", maxLines = 1) }
                    TextButton(
                        { chooseMode(profile.id, GameDirectoryMode.ISOLATED) },
                        enabled = enabled,
                    ) { Text("Aislar", maxLines = 1) }
                }
            }
        },
    )
}

private fun openFolder(report: (String) -> Unit, path: Path) {
    runCatching {
        // The existence check runs first, so a missing folder gives this message rather than a
        // platform error.
        check(Files.isDirectory(path)) { "Esta carpeta aún no existe. Se creará al preparar Minecraft." }
        // When desktop integration or the OPEN action is unsupported, the user is told to open the
        // shown path by hand.
        check(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            "Abre la ruta mostrada con tu explorador de archivos."
        }
        Desktop.getDesktop().open(path.toFile())
    }.onFailure {
        // Any exception, including one from Desktop.open, reaches report, and a null message falls
        // back to a generic text.
        report(it.message ?: "No se pudo abrir la carpeta.")
    }
}
