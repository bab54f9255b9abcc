package live.retrieve.android.service

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import live.retrieve.android.MainActivity
import live.retrieve.android.R
import live.retrieve.android.RetrieveApp
import live.retrieve.android.log.AppLog
import live.retrieve.android.sync.SyncState

/**
 * Foreground-служба непрерывного сбора: постоянное уведомление, поток геолокации
 * и будильник каждые 5 минут → [TickReceiver] → TICK: сбор и отправка очереди.
 */
class CollectionForegroundService : Service() {

    private val app get() = application as RetrieveApp
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, e -> AppLog.w("COLLECT_FAILED", "${e.javaClass.simpleName}: ${e.message}") },
    )

    /** Touched on the main thread only (onStartCommand, the Main block below, onDestroy). */
    private var locationCallback: LocationCallback? = null
    private var locationStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_TICK) {
            scope.launch { tick() }
            return START_STICKY
        }
        // A start (also a sticky restart with a null intent): foreground, alarm, location once.
        try {
            // ServiceCompat drops the type below API 29.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (e: Exception) {
            refused(this, e)
            stopSelf()
            return START_NOT_STICKY
        }
        // Counts as a loop pass, so a fresh service is alive before its first tick.
        SyncState(this).loop()
        scheduleTicks(this)
        if (!locationStarted) {
            locationStarted = true
            scope.launch { startLocation() }
        }
        if (intent?.getBooleanExtra(EXTRA_START_IMMEDIATE, false) == true) scope.launch { tick() }
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        // Cancelled first: a pending Main block of startLocation then never registers updates.
        scope.cancel()
        app.collectors.location.stopUpdates(locationCallback)
        locationCallback = null
        super.onDestroy()
    }

    private suspend fun startLocation() {
        if (!app.settings.get().collectLocation) return
        withContext(Dispatchers.Main) {
            locationCallback = app.collectors.location.startUpdates { batch -> scope.launch { onBatch(batch) } }
        }
    }

    /** Пакет фиксов: точки трека в базу, факты мест в очередь. */
    internal suspend fun onBatch(batch: List<Location>) {
        val location = app.collectors.location
        app.database.locationPointDao().insertAll(batch.map(location::toPoint))
        val facts = location.onLocations(batch)
        if (facts.isNotEmpty()) app.factQueue.enqueue(facts)
    }

    private suspend fun tick() {
        SyncState(this).loop()
        app.collectors.collectPeriodic("tick", full = true)
        if (app.settings.get().hasToken) app.factQueue.flush("tick")
    }

    private fun notification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, RetrieveApp.CHANNEL_COLLECTION)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_text))
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val ACTION_TICK = "live.retrieve.android.TICK"
        private const val EXTRA_START_IMMEDIATE = "start_immediate"
        private const val NOTIFICATION_ID = 7101
        private const val TICK_MS = 5 * 60_000L

        /** An inexact alarm may come up to one interval late, hence three intervals. */
        private const val ALIVE_WINDOW_MS = 3 * TICK_MS

        /** true между onCreate и onDestroy службы в этом процессе. */
        @Volatile
        var isRunning: Boolean = false
            private set

        /** Служба работает и её цикл отмечался ([SyncState.loop]) не позже [ALIVE_WINDOW_MS] назад. */
        fun isAlive(context: Context): Boolean =
            isRunning && System.currentTimeMillis() - SyncState(context).lastLoopAtMs < ALIVE_WINDOW_MS

        fun start(context: Context) {
            tryStart(context)
        }

        /** Выключение пользователем: будильник снят, поэтому тик не поднимет службу снова. */
        fun stop(context: Context) {
            context.getSystemService(AlarmManager::class.java).cancel(tickIntent(context))
            context.stopService(Intent(context, CollectionForegroundService::class.java))
        }

        /**
         * Starts only while setup is done, full collection is on and a token is set; otherwise
         * starts nothing and returns true (nothing was refused, so no alert).
         * Returns false when Android refuses the start; the reason goes to [SyncState.fgsError].
         */
        fun tryStart(context: Context, startImmediate: Boolean = false, force: Boolean = false): Boolean {
            if (isRunning && !force) return true
            val s = runBlocking(Dispatchers.IO) { RetrieveApp.instance.settings.get() }
            if (!(s.setupDone && s.fullCollection && s.hasToken)) return true
            return try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, CollectionForegroundService::class.java)
                        .putExtra(EXTRA_START_IMMEDIATE, startImmediate),
                )
                SyncState(context).fgsError = null
                true
            } catch (e: Exception) {
                // ForegroundServiceStartNotAllowedException (API 31+), IllegalStateException etc.
                refused(context, e)
                false
            }
        }

        private fun refused(context: Context, e: Exception) {
            val message = "${e.javaClass.simpleName}: ${e.message}"
            SyncState(context).fgsError = message
            AppLog.w("FGS_START_FAILED", message)
        }

        private fun tickIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, TickReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        /** Inexact: no exact-alarm permission; the same PendingIntent replaces the old alarm. */
        private fun scheduleTicks(context: Context) {
            context.getSystemService(AlarmManager::class.java).setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TICK_MS,
                TICK_MS,
                tickIntent(context),
            )
        }
    }
}
