/*
 * Loads the launcher version once from a bundled text resource, trimmed of whitespace.
 */
package io.valrinia.desktop

object LauncherVersion {
    val value: String =
        LauncherVersion::class.java.getResourceAsStream("/launcher-version.txt")!!
            .bufferedReader()
            .use { it.readText().trim() }
}
