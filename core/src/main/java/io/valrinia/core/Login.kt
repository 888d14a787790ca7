/*
 * Models the outcome of a Minecraft sign-in. LoginProblem pairs each failure kind with the Spanish
 * text shown to the player, and LoginFailure carries one of them as an exception. A successful
 * sign-in yields a MinecraftSession that holds the account and its access token.
 */
package io.valrinia.core

import java.time.Instant

/** Why a sign-in failed, with the text shown to the player. */
enum class LoginProblem(val description: String) {
    MICROSOFT("No se pudo completar el acceso con Microsoft. Inténtalo de nuevo."),
    XBOX_PROFILE("Tu cuenta de Microsoft todavía no tiene perfil de Xbox. Créalo en xbox.com y vuelve a intentarlo."),
    FAMILY("Esta cuenta pertenece a un grupo familiar de Xbox y necesita el permiso de un adulto."),
    FORBIDDEN("Xbox o Minecraft han rechazado el acceso de esta cuenta."),
    NO_JAVA("Esta cuenta no tiene Minecraft: Java Edition."),
    NO_PROFILE("Tu cuenta aún no tiene perfil de Minecraft. Elige tu nombre en minecraft.net."),
    SERVICE("Los servicios de Minecraft no responden. Inténtalo más tarde."),
    INVALID("La respuesta de Minecraft no es válida. Inténtalo de nuevo."),
    EXPIRED("Tu sesión de Minecraft ha caducado. Vuelve a iniciar sesión."),
}

/**
 * The exception message is the enum name, not the player-facing description.
 */
class LoginFailure(val problem: LoginProblem) : Exception(problem.name)

data class MinecraftAccount(val id: String, val name: String, val expiresAt: Instant)

data class MinecraftSession(val account: MinecraftAccount, val accessToken: String)
