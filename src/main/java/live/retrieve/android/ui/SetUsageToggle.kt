/*
 * Persists the usage-collection toggle in app settings under the key "usage".
 */
package live.retrieve.android.ui

import live.retrieve.android.RetrieveApp

internal suspend fun setCollectUsage(app: RetrieveApp, enabled: Boolean) {
    app.settings.setToggle("usage", enabled)
}
