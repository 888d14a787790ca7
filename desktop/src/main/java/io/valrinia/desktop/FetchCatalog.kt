/*
 * Suspends until the given API client returns its catalog, passed back unchanged.
 */
package io.valrinia.desktop

import io.valrinia.core.HttpNokiApi

internal suspend fun fetchCatalog(api: HttpNokiApi) = api.catalog()
