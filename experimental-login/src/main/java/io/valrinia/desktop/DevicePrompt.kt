/*
 * Holds a device code, its verification URI and expiry, and the constructor throws
 * IllegalArgumentException for any code or URI outside a narrow fixed shape.
 */
package io.valrinia.desktop

import java.net.URI
import java.time.Instant

/** Microsoft device code with a verification address limited to https://microsoft.com/link. */
class DevicePrompt(
    val userCode: String,
    val verificationUri: URI,
    val expiresAt: Instant,
) {
    init {
        require(userCode.matches(Regex("[A-Za-z0-9-]{4,32}")))
        // Port -1 means no explicit port, so only the default https port passes, with no query,
        // fragment or user info.
        require(verificationUri.scheme == "https" &&
            verificationUri.host in setOf("microsoft.com", "www.microsoft.com") &&
            verificationUri.path == "/link" &&
            verificationUri.rawQuery == null &&
            verificationUri.fragment == null &&
            verificationUri.userInfo == null &&
            verificationUri.port == -1)
    }

    override fun toString() = "DevicePrompt([redacted])"
}
