package live.retrieve.android.collectors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.retrieve.android.RetrieveApp
import live.retrieve.android.log.AppLog

/**
 * Принимает переходы активности от Play Services (PendingIntent из
 * [ActivityRecognitionCollector.register]) и ставит получившиеся факты в очередь.
 */
class ActivityTransitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityTransitionResult.hasResult(intent)) return
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        // Events carry elapsed-realtime stamps; both clocks are read once so the whole batch
        // shares one offset.
        val wallNow = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val app = RetrieveApp.instance
                val deviceId = app.settings.get().deviceId
                // In order: an ENTER must be stored before the EXIT of the same batch reads it.
                val facts = result.transitionEvents.mapNotNull { e ->
                    val atMs = wallNow - (elapsedNow - e.elapsedRealTimeNanos / 1_000_000)
                    ActivityRecognitionCollector.onTransition(
                        context, deviceId, e.activityType,
                        e.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER, atMs,
                    )
                }
                if (facts.isNotEmpty()) app.factQueue.enqueue(facts)
            } catch (e: Exception) {
                AppLog.w("ACTIVITY_TRANSITION_FAILED", "${e.javaClass.simpleName}: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }
}
