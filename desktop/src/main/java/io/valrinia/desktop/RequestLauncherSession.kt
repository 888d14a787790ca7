/*
 * Requests a launcher session from the API, passing the nullable previous token straight through.
 */
package io.valrinia.desktop

import io.valrinia.contracts.LauncherSession
import io.valrinia.core.HttpNokiApi

internal suspend fun requestLauncherSession(api: HttpNokiApi, previousToken: String?): LauncherSession = api.launcherSession(previousToken)
