/*
 * Triggers a data pull in the Gadgetbridge app through broadcasts and records the outcome in a
 * private preferences file. installedPackage picks the first listed package that resolves. due
 * combines the auto-sync switch, that lookup and the interval to decide whether a request is owed.
 * syncNow sends the command, waits for the finish broadcast, and stores the request time, answer
 * flag and finish time that the read-only properties expose. Because syncNow writes
 * last_request_ms before waiting, due measures from the last attempt, not the last success.
 */
package live.retrieve.android.collectors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import live.retrieve.android.log.AppLog

/**
 * Asks the Gadgetbridge app to pull fresh data from the bracelet through its
 * Intent API (Developer options → Intent API):
 *   - send   `...gadgetbridge.command.ACTIVITY_SYNC`
 *   - answer `...gadgetbridge.action.ACTIVITY_SYNC_FINISH`
 *
 * The request is explicitly scoped to the installed Gadgetbridge package
 * (either the release or the `.nightly` flavour).
 */
class GadgetbridgeSync(private val context: Context) {

    private val prefs = context.getSharedPreferences("retrieve_gadgetbridge", Context.MODE_PRIVATE)

    /**
     * Checks PACKAGES in order, so the release package wins when both are installed;
     * getPackageInfo throws for a missing package, and runCatching turns that into a failed
     * result.
     */
    fun installedPackage(): String? = PACKAGES.firstOrNull {
        runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess
    }

    var autoSync: Boolean
        get() = prefs.getBoolean("auto", true)
        set(v) = prefs.edit().putBoolean("auto", v).apply()

    var intervalMin: Int
        get() = prefs.getInt("interval_min", DEFAULT_INTERVAL_MIN)
        set(v) = prefs.edit().putInt("interval_min", v.coerceIn(5, 120)).apply()

    val lastRequestMs: Long get() = prefs.getLong("last_request_ms", 0L)
    val lastFinishMs: Long get() = prefs.getLong("last_finish_ms", 0L)

    /** True if the last sync attempt got a FINISH answer from the app, null if none was made. */
    val lastAnswered: Boolean?
        get() = if (prefs.contains("last_answered")) prefs.getBoolean("last_answered", false) else null

    /**
     * With the default 15 minutes the threshold is 900_000 ms. A lastRequestMs of 0 means no
     * request has been made yet, so the first check is due as soon as auto sync is on and a
     * package is found.
     */
    fun due(now: Long = System.currentTimeMillis()): Boolean =
        autoSync && installedPackage() != null &&
            now - lastRequestMs >= intervalMin * 60_000L

    /**
     * Sends ACTIVITY_SYNC and returns once the app answers FINISH (true) or
     * the timeout passes (false).
     */
    suspend fun syncNow(timeoutMs: Long = 45_000L): Boolean {
        val pkg = installedPackage() ?: return false
        // Any ACTION_FINISH broadcast completes this, whatever its sender; completing an already
        // completed deferred is ignored, so repeated answers have no effect.
        val answer = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                answer.complete(Unit)
            }
        }
        val filter = IntentFilter(ACTION_FINISH)
        try {
            if (Build.VERSION.SDK_INT >= 33)
                // The answer comes from another app, so on API 33+ the receiver must be registered
                // as exported. A failed registration is only logged, and the request still goes
                // out and then waits for the full timeout.
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            else @Suppress("UnspecifiedRegisterReceiverFlag") context.registerReceiver(receiver, filter)
        } catch (e: Exception) {
            AppLog.w("GB_RECEIVER", "${e.javaClass.simpleName}: ${e.message}", 6 * 3_600_000L)
        }

        val start = System.currentTimeMillis()
        prefs.edit().putLong("last_request_ms", start).apply()
        val answered = try {
            context.sendBroadcast(Intent(ACTION_SYNC).setPackage(pkg))
            // withTimeoutOrNull returns null once the timeout passes, which makes answered false.
            // Outside cancellation is rethrown below, but the finally block still unregisters the
            // receiver.
            withTimeoutOrNull(timeoutMs) { answer.await() } != null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w("GB_SYNC_FAILED", "${e.javaClass.simpleName}: ${e.message}", 60 * 60_000L)
            false
        } finally {
            // Wrapped in runCatching because unregistering a receiver whose registration failed
            // throws.
            runCatching { context.unregisterReceiver(receiver) }
        }

        prefs.edit().putBoolean("last_answered", answered).apply()
        if (answered) {
            prefs.edit().putLong("last_finish_ms", System.currentTimeMillis()).apply()
            AppLog.i("GB_SYNC_OK", "Gadgetbridge забрал данные с браслета за ${(System.currentTimeMillis() - start)/1000} с", 6 * 3_600_000L)
        } else {
            AppLog.w("GB_NO_ANSWER",
                "Gadgetbridge не ответил на запрос синхронизации — включите в нём " +
                    "Настройки → Developer options → Intent API", 6 * 3_600_000L)
        }
        return answered
    }

    companion object {
        const val ACTION_SYNC =
            "nodomain.freeyourgadget.gadgetbridge.command.ACTIVITY_SYNC"
        const val ACTION_FINISH =
            "nodomain.freeyourgadget.gadgetbridge.action.ACTIVITY_SYNC_FINISH"
        val PACKAGES = listOf(
            "nodomain.freeyourgadget.gadgetbridge",
            "nodomain.freeyourgadget.gadgetbridge.nightly",
        )
        const val DEFAULT_INTERVAL_MIN = 15
    }
}
