/*
 * Fetches the API's catalog and returns only its list of server entries.
 */
package io.valrinia.desktop

import io.valrinia.contracts.ServerEntry
import io.valrinia.core.HttpNokiApi

internal suspend fun fetchServerCatalog(api: HttpNokiApi): List<ServerEntry> = api.catalog().servers
