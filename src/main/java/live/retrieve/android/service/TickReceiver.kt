package live.retrieve.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Periodic tick for continuous collection. If the service is alive we just ping
 * it; if it died, we try to bring it back, and only when that fails do we fall
 * back to a user-facing notification.
 */
class TickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A live service only gets a TICK action. A failed start call is ignored.
        if (CollectionForegroundService.isRunning) {
            runCatching {
                context.startService(
                    Intent(context, CollectionForegroundService::class.java)
                        .setAction("live.retrieve.android.TICK"),
                )
            }
        } else if (!CollectionForegroundService.tryStart(context, startImmediate = true)) {
            Alerts.collectionStopped(
                context,
                "Фоновый сбор остановлен системой. Нажмите, чтобы возобновить.",
            )
        }
    }
}
