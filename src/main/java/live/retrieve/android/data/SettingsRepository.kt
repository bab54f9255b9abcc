package live.retrieve.android.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Настройки приложения в SharedPreferences "retrieve_settings".
 * Все переключатели сбора по умолчанию включены; deviceId создаётся один раз и хранится.
 */
class SettingsRepository(context: Context) {

    private val prefs: SharedPreferences = context
        .applicationContext
        .getSharedPreferences("retrieve_settings", Context.MODE_PRIVATE)

    /**
     * Made on first use and written at once, so every later read returns the same id.
     */
    private val deviceId: String by lazy {
        prefs.getString(K_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(K_DEVICE_ID, it).commit() }
    }

    /**
     * Emits the stored settings first, then again after every change. The listener is held by the
     * awaitClose block while the flow is collected, since SharedPreferences keeps listeners only
     * weakly. The first read runs on the IO dispatcher.
     */
    val settingsFlow: Flow<AppSettings> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(read()) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(read())
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.conflate().flowOn(Dispatchers.IO)

    suspend fun get(): AppSettings = withContext(Dispatchers.IO) { read() }

    /** key: "usage", "location", "activity", "ambient" или "health". */
    suspend fun setToggle(key: String, v: Boolean) = write { putBoolean(key, v) }

    suspend fun setFullCollection(v: Boolean) = write { putBoolean(K_FULL, v) }

    suspend fun setApiBaseUrl(url: String) = write { putString(K_URL, url) }

    suspend fun setApiToken(token: String) = write { putString(K_TOKEN, token) }

    suspend fun setSetupDone(v: Boolean) = write { putBoolean(K_SETUP, v) }

    suspend fun setLastSync(atMs: Long, message: String) =
        write { putLong(K_SYNC_AT, atMs).putString(K_SYNC_MSG, message) }

    suspend fun setWearableOff(groups: Set<String>) = write { putStringSet(K_WEARABLE_OFF, HashSet(groups)) }

    suspend fun setRemoteDisabled(v: Boolean) = write { putBoolean(K_REMOTE_OFF, v) }

    /**
     * apply() updates the in-memory map before it returns, so get() right after sees the value.
     */
    private suspend fun write(block: SharedPreferences.Editor.() -> Unit) {
        withContext(Dispatchers.IO) { prefs.edit().apply(block).apply() }
    }

    private fun read(): AppSettings = AppSettings(
        apiBaseUrl = prefs.getString(K_URL, null) ?: DEFAULT_URL,
        deviceId = deviceId,
        apiToken = prefs.getString(K_TOKEN, null) ?: "",
        fullCollection = prefs.getBoolean(K_FULL, true),
        collectUsage = prefs.getBoolean("usage", true),
        collectLocation = prefs.getBoolean("location", true),
        collectActivity = prefs.getBoolean("activity", true),
        collectAmbient = prefs.getBoolean("ambient", true),
        collectHealth = prefs.getBoolean("health", true),
        lastSyncAtMs = if (prefs.contains(K_SYNC_AT)) prefs.getLong(K_SYNC_AT, 0L) else null,
        lastSyncMessage = prefs.getString(K_SYNC_MSG, null),
        setupDone = prefs.getBoolean(K_SETUP, false),
        // A copy: the set SharedPreferences returns must not be kept or changed.
        wearableOff = prefs.getStringSet(K_WEARABLE_OFF, null)?.toSet() ?: emptySet(),
        remoteDisabled = prefs.getBoolean(K_REMOTE_OFF, false),
    )

    private companion object {
        const val DEFAULT_URL = "https://server.example"
        const val K_DEVICE_ID = "device_id"
        const val K_URL = "api_base_url"
        const val K_TOKEN = "api_token"
        const val K_FULL = "full_collection"
        const val K_SETUP = "setup_done"
        const val K_SYNC_AT = "last_sync_at"
        const val K_SYNC_MSG = "last_sync_message"
        const val K_WEARABLE_OFF = "wearable_off"
        const val K_REMOTE_OFF = "remote_disabled"
    }
}
