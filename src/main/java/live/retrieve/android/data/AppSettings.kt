/*
 * Immutable snapshot of app configuration: API endpoint and credentials, per-source collection
 * switches, the last sync outcome and setup state.
 */
package live.retrieve.android.data

data class AppSettings(
    val apiBaseUrl: String,
    val deviceId: String,
    val apiToken: String,
    val fullCollection: Boolean,
    val collectUsage: Boolean,
    val collectLocation: Boolean,
    val collectActivity: Boolean,
    val collectAmbient: Boolean,
    val collectHealth: Boolean,
    val lastSyncAtMs: Long?,
    val lastSyncMessage: String?,
    val setupDone: Boolean,
    // Wearable sources switched off (empty = nothing toggled off).
    val wearableOff: Set<String> = emptySet(),
    val remoteDisabled: Boolean = false,
) {
    /**
     * A token made only of whitespace counts as missing.
     */
    val hasToken: Boolean get() = apiToken.isNotBlank()
}
