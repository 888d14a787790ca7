package io.valrinia.core

import io.valrinia.contracts.LocalState
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/** Keeps the launcher's LocalState in a JSON file under the user's home folder. */
class LocalStateStore(
    private val file: Path = Path.of(System.getProperty("user.home"), ".noki", "state.json"),
) {
    /**
     * encodeDefaults writes every field, so the file lists all settings even when they equal the
     * defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

    /**
     * A missing file yields the defaults. A file that exists but is not valid JSON throws.
     */
    fun load(): LocalState =
        if (Files.exists(file)) json.decodeFromString(Files.readString(file)) else LocalState()

    /** Writes through a temporary file, so a crash never leaves half a state behind. */
    fun save(state: LocalState): LocalState {
        Files.createDirectories(file.parent)
        // The temporary file is created beside the target, on the same file system, which
        // ATOMIC_MOVE needs.
        val temporary = Files.createTempFile(file.parent, "state", ".json")
        Files.writeString(temporary, json.encodeToString(LocalState.serializer(), state))
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return state
    }
}
