/*
 * Checks raw profile data from the login before wrapping it in a MinecraftSession. It throws
 * LoginFailure with NO_JAVA unless either ownership item is present, or with INVALID for a bad
 * field.
 */
package io.valrinia.desktop

import io.valrinia.core.LoginFailure
import io.valrinia.core.LoginProblem
import io.valrinia.core.MinecraftAccount
import io.valrinia.core.MinecraftSession
import java.time.Instant

/** Accepts the session only if the account owns Minecraft and the profile, token and expiry look valid. */
internal fun verifiedExperimentalSession(
    items: Set<String>,
    id: String,
    name: String,
    token: String,
    expiresAt: Instant,
    now: Instant = Instant.now(),
): MinecraftSession {
    if ("game_minecraft" !in items && "product_minecraft" !in items) throw LoginFailure(LoginProblem.NO_JAVA)
    // Expiry must lie in (now, now + 604800 s], which is seven days. For example, exactly now
    // fails and exactly seven days ahead passes.
    if (!id.matches(Regex("[a-fA-F0-9]{32}")) ||
        !name.matches(Regex("[A-Za-z0-9_]{1,16}")) ||
        token.isBlank() ||
        !expiresAt.isAfter(now) ||
        expiresAt.isAfter(now.plusSeconds(604800))
    ) throw LoginFailure(LoginProblem.INVALID)
    return MinecraftSession(MinecraftAccount(id, name, expiresAt), token)
}
