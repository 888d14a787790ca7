package io.valrinia.core

/** A multiplayer server to join as the game starts. */
data class ServerTarget(val host: String, val port: Int)
