package io.valrinia.desktop

import io.valrinia.contracts.LauncherSession
import io.valrinia.core.HttpNokiApi

/** Requests a launcher session, passing along the previous token. */
suspend fun fetchLauncherSession(api: HttpNokiApi, previousToken: String?): LauncherSession =
    api.launcherSession(previousToken)
