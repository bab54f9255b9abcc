/*
 * Restores background work after a device boot or an app update. Periodic sync is re-ensured
 * synchronously, then goAsync keeps the broadcast alive while an IO coroutine reads settings. That
 * coroutine re-registers activity collection and, when allowed, starts the foreground service,
 * posting the stopped alert if the start fails.
 */
package live.retrieve.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.retrieve.android.RetrieveApp
import live.retrieve.android.sync.SyncScheduler

/**
 * Reboot/update recovery: re-ensures the periodic sync, re-registers activity
 * collection and restarts full collection; if the service can't be started,
 * posts a notification that lets the user resume it.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Any other broadcast action is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        runCatching { SyncScheduler.ensurePeriodic(context) }
        // Lets the coroutine outlive onReceive; the finally block must call finish on every path,
        // including early returns and exceptions.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val app = context.applicationContext as? RetrieveApp ?: return@launch
                val settings = app.settings.get()
                if (settings.collectActivity) {
                    runCatching { app.collectors.activity.register() }
                }
                // The service starts only when setup is done, full collection is on and a token
                // exists.
                if (settings.setupDone && settings.fullCollection && settings.hasToken) {
                    val started = CollectionForegroundService.tryStart(context, startImmediate = true)
                    if (!started) {
                        Alerts.collectionStopped(
                            context,
                            "После перезагрузки сбор не запустился. Нажмите, чтобы возобновить.",
                        )
                    }
                }
            } catch (e: Exception) {
                // boot-time recovery is best-effort
            } finally {
                pending.finish()
            }
        }
    }
}
