/*
 * Exposes the given scope's exitApplication as a plain callback bound to that scope.
 */
package io.valrinia.desktop

import androidx.compose.ui.window.ApplicationScope

internal fun exitApplicationReference(scope: ApplicationScope): () -> Unit = scope::exitApplication
