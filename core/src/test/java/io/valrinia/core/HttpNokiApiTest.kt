/*
 * Exercises HttpNokiApi against a local StubServer that is started for each test instance and
 * closed afterwards. The tests check that each endpoint decodes, and check the stub's session and
 * heartbeat behaviour as seen through the client.
 */
package io.valrinia.core

import io.valrinia.stubs.StubServer
import java.io.IOException
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpNokiApiTest {
    private val stub = StubServer().start()
    private val api = HttpNokiApi(stub.apiBaseUrl)

    @After
    fun stop() = stub.close()

    @Test
    fun health() = assertEquals(1, api.health().apiVersion)

    @Test
    fun catalog() {
        val catalog = api.catalog()
        assertEquals("Valrinia Supervivencia", catalog.servers.first().name)
        assertEquals(25565, catalog.servers.first().port)
        // The slots are compared in decoded order, so the order of the featured list matters.
        assertEquals(listOf(2, 1), catalog.featured.map { it.slot })
    }

    @Test
    fun releasesOnlyWherePublished() {
        assertNotNull(api.releases("linux-x64", "beta").release)
        assertNull(api.releases("macos-arm64", "beta").release)
    }

    @Test
    fun launcherSessionRetiresThePreviousToken() {
        val first = api.launcherSession(null)
        // Renewing with the first token must retire it: the new token's heartbeat is accepted,
        // while the old one's gets a non-2xx answer, which call turns into IOException.
        val second = api.launcherSession(first.token)
        assertNotEquals(first.token, second.token)
        assertTrue(Instant.parse(second.expiresAt).isAfter(Instant.now()))
        assertTrue(api.launcherHeartbeat(second.token).accepted)
        assertThrows(IOException::class.java) { api.launcherHeartbeat(first.token) }
    }

    @Test
    fun heartbeatsAreCountedInMetrics() {
        // Starts at 0 because each test has its own stub; one game heartbeat and one launcher
        // heartbeat, each with a fresh session, bring it to 2.
        assertEquals(0L, api.metrics().onlinePlayers)
        assertTrue(api.heartbeat(api.launcherSession(null).token).accepted)
        assertTrue(api.launcherHeartbeat(api.launcherSession(null).token).accepted)
        val metrics = api.metrics()
        assertEquals(2L, metrics.onlinePlayers)
        assertTrue(Instant.parse(metrics.updatedAt).isAfter(Instant.now().minusSeconds(10)))
    }

    @Test
    fun heartbeatWithATokenNeverIssuedThrows() {
        assertThrows(IOException::class.java) { api.heartbeat("never-issued") }
    }
}
