/*
 * Returns only the server list from the given client's catalog response.
 */
package io.valrinia.desktop

import io.valrinia.contracts.ServerEntry
import io.valrinia.core.HttpNokiApi

internal suspend fun fetchServers(api: HttpNokiApi): List<ServerEntry> = api.catalog().servers
