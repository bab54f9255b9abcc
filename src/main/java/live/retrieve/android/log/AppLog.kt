package live.retrieve.android.log

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import live.retrieve.android.RetrieveApp
import live.retrieve.android.data.LogEntity

/**
 * Uniform, throttled logger. Every event goes to logcat; info/warn/error are also
 * persisted to the log table, rate-limited per code (the same message within the
 * throttle window is stored once), while debug stays in logcat only.
 */
object AppLog {
    /**
     * Single tag so every event can be filtered together in logcat.
     */
    private const val TAG = "Retrieve"
    private val last = ConcurrentHashMap<String, Pair<String, Long>>()

    fun d(code: String, msg: String) = write("debug", code, msg, 0L)
    fun i(code: String, msg: String, throttleMs: Long = 10 * 60_000L) = write("info", code, msg, throttleMs)
    fun w(code: String, msg: String, throttleMs: Long = 10 * 60_000L) = write("warn", code, msg, throttleMs)
    fun e(code: String, msg: String, throttleMs: Long = 10 * 60_000L) = write("error", code, msg, throttleMs)

    private fun write(level: String, code: String, msg: String, throttleMs: Long) {
        val now = System.currentTimeMillis()
        // Truncation happens before the throttle check, so two messages that differ only after 500
        // characters count as the same text.
        val text = msg.take(500)
        when (level) {
            "error" -> Log.e(TAG, "$code $text")
            "warn" -> Log.w(TAG, "$code $text")
            else -> Log.i(TAG, "$code $text")
        }
        if (level == "debug") return
        val prev = last[code]
        // Throttling is per code. Repeated identical text inside the window is dropped, but new
        // text is stored at once and restarts the window.
        if (prev != null && prev.first == text && now - prev.second < throttleMs) return
        last[code] = text to now
        // The timestamp is already recorded, so an event with no app instance still counts against
        // the window.
        val app = runCatching { RetrieveApp.instance }.getOrNull() ?: return
        app.appScope.launch {
            runCatching {
                // Insert failures are swallowed.
                app.database.logDao().insert(LogEntity(tMs = now, level = level, code = code, msg = text))
            }
        }
    }
}
