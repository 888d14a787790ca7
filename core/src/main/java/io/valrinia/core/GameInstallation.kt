package io.valrinia.core

import java.io.File
import java.nio.file.Path

/** An installed version, ready to start in its profile's game folder. */
class GameInstallation(
    private val mainClass: String,
    private val classPath: List<Path>,
    private val gameDirectory: Path,
    private val gameArguments: List<String>,
    private val values: Map<String, String>,
) {
    /** With no account the game starts in demo mode; with a target it joins that server. */
    fun launch(account: MinecraftSession?, target: ServerTarget? = null): Process {
        // The right-hand map wins on duplicate keys, so the account entries always replace any
        // same-named values.
        val filled = values + mapOf(
            "auth_player_name" to (account?.account?.name ?: "Player"),
            "auth_uuid" to (account?.account?.id ?: "00000000000000000000000000000000"),
            "auth_access_token" to (account?.accessToken ?: "0"),
        )
        val placeholder = Regex("""\$\{(\w+)}""")
        // Unknown placeholders stay as written. For example, "${foo}" with no foo entry is passed
        // through unchanged.
        val arguments = gameArguments.map { argument -> placeholder.replace(argument) { filled[it.groupValues[1]] ?: it.value } }
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // The order is java, class path, main class, then the game arguments. --demo and the
        // quick-play server come last.
        val command = listOf(java, "-cp", classPath.joinToString(File.pathSeparator), mainClass) + arguments +
            listOfNotNull(if (account == null) "--demo" else null) +
            (target?.let { listOf("--quickPlayMultiplayer", "${it.host}:${it.port}") } ?: emptyList())
        // inheritIO sends the game's output to the launcher's own console.
        return ProcessBuilder(command).directory(gameDirectory.toFile()).inheritIO().start()
    }
}
