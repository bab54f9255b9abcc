package live.retrieve.android.sync

import android.content.Context
import android.content.SharedPreferences

/**
 * Хранилище времени последней удачной синхронизации и последней попытки,
 * последней ошибки и сводки прогона.
 */
class SyncState(context: Context) {

    /**
     * applicationContext is used so that holding this object does not keep an Activity alive.
     */
    private val prefs: SharedPreferences = context
        .applicationContext
        .getSharedPreferences("retrieve_sync", Context.MODE_PRIVATE)

    /**
     * 0 means the time was never recorded.
     */
    val lastSuccessAtMs: Long get() = prefs.getLong("last_success", 0L)
    val lastAttemptAtMs: Long get() = prefs.getLong("last_attempt", 0L)

    /** Вид последней ошибки; неизвестное значение даёт null. */
    val lastErrorKind: ErrorKind?
        get() = prefs.getString("last_error_kind", null)
            ?.let { runCatching { ErrorKind.valueOf(it) }.getOrNull() }
    val lastError: String? get() = prefs.getString("last_error", null)

    /** Число ошибок подряд. */
    val consecutiveFailures: Int get() = prefs.getInt("failures", 0)

    /** Сводка последнего прогона. */
    val lastSummary: String? get() = prefs.getString("last_summary", null)

    /**
     * apply() writes to disk asynchronously, but reads from the same prefs see the new value at
     * once.
     */
    fun attempt() {
        prefs.edit().putLong("last_attempt", System.currentTimeMillis()).apply()
    }

    /**
     * Clearing both the error kind and the text makes errorLabel() return null until the next
     * failure.
     */
    fun success(summary: String) {
        prefs.edit()
            .putLong("last_success", System.currentTimeMillis())
            .putInt("failures", 0)
            .remove("last_error_kind")
            .remove("last_error")
            .putString("last_summary", summary)
            .apply()
    }

    /** Запоминает ошибку (текст обрезается до 300 символов) и увеличивает счётчик ошибок подряд. */
    fun failure(kind: ErrorKind, message: String) {
        // The counter grows from the stored value. last_attempt is not touched here, so attempt()
        // is needed separately.
        prefs.edit()
            .putString("last_error_kind", kind.name)
            .putString("last_error", message.take(300))
            .putInt("failures", consecutiveFailures + 1)
            .apply()
    }

    /** Отметка последнего прохода цикла. */
    fun loop() {
        prefs.edit().putLong("last_loop", System.currentTimeMillis()).apply()
    }

    val lastLoopAtMs: Long get() = prefs.getLong("last_loop", 0L)

    /** Последняя ошибка FGS; обрезается до 300 символов, null удаляет. */
    var fgsError: String?
        get() = prefs.getString("fgs_error", null)
        set(v) {
            // Only null removes the key. An empty string is stored as is.
            prefs.edit().apply { if (v == null) remove("fgs_error") else putString("fgs_error", v.take(300)) }.apply()
        }

    /** Версия применённой конфигурации. */
    var configVersion: Int
        get() = prefs.getInt("config_version", 0)
        set(v) {
            // Время применения кладётся в том же edit'е, что версию.
            prefs.edit().putInt("config_version", v).putLong("config_applied_at", System.currentTimeMillis()).apply()
        }

    /** Когда версия конфигурации была применена. */
    val configAppliedAtMs: Long get() = prefs.getLong("config_applied_at", 0L)

    /**
     * Текст последней ошибки с пояснением по её виду.
     */
    fun errorLabel(): String? {
        // A stored kind without a message still yields null.
        val message = lastError ?: return null
        // With no null branch of its own, an unknown or missing kind falls back to the raw
        // message. A new ErrorKind constant needs its own branch here.
        return when (lastErrorKind) {
            ErrorKind.AUTH -> "Токен отклонён сервером ($message). Создайте новый токен: веб → Интеграции → Токены устройств."
            ErrorKind.NETWORK -> "Нет связи с сервером: $message"
            ErrorKind.SERVER -> "Ошибка сервера: $message"
            ErrorKind.CLIENT -> "Запрос отклонён: $message"
            null -> message
        }
    }
}
