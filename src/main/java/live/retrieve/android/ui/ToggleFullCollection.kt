/*
 * Saves the full-collection setting, then starts or stops the collection foreground service to
 * match it.
 */
package live.retrieve.android.ui

import android.content.Context

import live.retrieve.android.RetrieveApp
import live.retrieve.android.service.CollectionForegroundService

internal suspend fun setFullCollection(
    app: RetrieveApp,
    enabled: Boolean,
    context: Context,
) {
    app.settings.setFullCollection(enabled)
    // Runs only after the setting is saved.
    if (enabled) CollectionForegroundService.start(context)
    else CollectionForegroundService.stop(context)
}
