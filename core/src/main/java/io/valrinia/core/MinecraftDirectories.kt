package io.valrinia.core

import io.valrinia.contracts.GameDirectoryMode
import io.valrinia.contracts.Profile
import java.nio.file.Files
import java.nio.file.Path

/**
 * Minecraft's folders: the shared root (blank means the official folder) and each profile's game
 * folder. A custom folder must be an absolute path.
 */
class MinecraftDirectories(minecraftDirectory: String?) {
    /**
     * A null or blank setting uses the official folder. A custom one is trimmed and must then be
     * absolute.
     */
    val root: Path = if (minecraftDirectory.isNullOrBlank()) officialFolder() else {
        val custom = Path.of(minecraftDirectory.trim())
        require(custom.isAbsolute) { "La carpeta de Minecraft debe ser una ruta completa, por ejemplo ${officialFolder()}." }
        custom.normalize()
    }

    /** SHARED is the root; ISOLATED the profile's own folder; DEFAULT the own folder only if an earlier install made it. */
    fun gameDirectory(profile: Profile): Path {
        // The pattern rejects empty ids, a leading dot (so "." and ".."), and separators, which
        // keeps the folder directly under profiles.
        require(profile.id.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*"))) {
            "El perfil «${profile.name}» tiene un identificador que no sirve como nombre de carpeta."
        }
        val own = root.resolve("profiles").resolve(profile.id)
        return when (profile.gameDirectoryMode) {
            GameDirectoryMode.SHARED -> root
            GameDirectoryMode.ISOLATED -> own
            // DEFAULT depends on the disk, so its answer changes once the own folder exists.
            GameDirectoryMode.DEFAULT -> if (Files.isDirectory(own)) own else root
        }
    }

    private fun officialFolder(): Path {
        val os = System.getProperty("os.name")
        val home = Path.of(System.getProperty("user.home"))
        return when {
            // APPDATA is used when set; otherwise the Roaming folder under home.
            os.startsWith("Windows") -> Path.of(System.getenv("APPDATA") ?: home.resolve("AppData/Roaming").toString(), ".minecraft")
            os.startsWith("Mac") -> home.resolve("Library/Application Support/minecraft")
            else -> home.resolve(".minecraft")
        }
    }
}
