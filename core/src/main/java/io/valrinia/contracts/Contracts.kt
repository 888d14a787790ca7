/*
 * Serializable shapes of the launcher API's answers and of the locally kept state. HttpNokiApi
 * decodes the API ones with unknown keys ignored, so extra fields in an answer do not break
 * decoding, while a missing field without a default does.
 */
package io.valrinia.contracts

import kotlinx.serialization.Serializable

/** What the launcher keeps between starts; see io.valrinia.core.LocalStateStore. */
@Serializable
data class LocalState(
    val apiBaseUrl: String = "https://launcher.example/api",
    val minecraftDirectory: String? = null,
    val profiles: List<Profile> = listOf(Profile("default", "Principal")),
    val selectedProfileId: String? = profiles.firstOrNull()?.id,
)

/**
 * id becomes a folder name under profiles/ through MinecraftDirectories, which rejects ids that
 * are not plain file names.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val gameDirectoryMode: GameDirectoryMode = GameDirectoryMode.DEFAULT,
)

/**
 * Read by MinecraftDirectories.gameDirectory to pick the folder the game runs in.
 */
@Serializable
enum class GameDirectoryMode { DEFAULT, SHARED, ISOLATED }

@Serializable
data class Health(val apiVersion: Int)

/** updatedAt is an ISO-8601 instant. */
@Serializable
data class Metrics(val onlinePlayers: Long?, val updatedAt: String)

@Serializable
data class ServerCatalog(val servers: List<ServerEntry>, val featured: List<FeaturedServer> = emptyList())

@Serializable
data class ServerEntry(val name: String, val host: String, val port: Int = 25565)

@Serializable
data class FeaturedServer(val name: String, val slot: Int? = null)

/** expiresAt is an ISO-8601 instant. */
@Serializable
data class LauncherSession(val token: String, val expiresAt: String)

@Serializable
data class PresenceAccepted(val accepted: Boolean)

@Serializable
data class ReleaseFeed(val release: Release? = null)

@Serializable
data class Release(val version: String, val url: String)
