/*
 * Builds the process-wide objects once in onCreate and exposes them both as properties and through
 * the static instance used by companion code. Order matters: settings feeds apiClient, and
 * factQueue takes apiClient, settings and the database's DAOs, so each must already be assigned.
 * Afterwards it creates the notification channels, ensures periodic sync, and in the background
 * re-registers activity transitions when saved settings enable them.
 */
package live.retrieve.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import live.retrieve.android.collectors.CollectorCoordinator
import live.retrieve.android.data.AppDatabase
import live.retrieve.android.data.SettingsRepository
import live.retrieve.android.log.AppLog
import live.retrieve.android.service.CollectionForegroundService
import live.retrieve.android.sync.ApiClient
import live.retrieve.android.sync.FactQueue
import live.retrieve.android.sync.SyncScheduler

/**
 * Точка входа процесса. Здесь лежат синглтоны приложения:
 * база, настройки, очередь синхронизации и коллекторы.
 */
open class RetrieveApp : Application() {

    /**
     * Assigned only in onCreate; reading any of these properties earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: AppDatabase
        private set
    lateinit var settings: SettingsRepository
        private set
    lateinit var factQueue: FactQueue
        private set
    lateinit var apiClient: ApiClient
        private set
    lateinit var collectors: CollectorCoordinator
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings;
     * the work runs on the IO dispatcher.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Set first so companion functions such as setupCompleted can reach the singletons; before
        // this line instance is uninitialized.
        instance = this
        database = AppDatabase.get(this)
        settings = SettingsRepository(this)
        apiClient = ApiClient(settings)
        factQueue = FactQueue(this, database.factDao(), database.locationPointDao(), apiClient, settings, database.logDao(), database.healthSampleDao())
        collectors = CollectorCoordinator(this)
        createNotificationChannels()
        AppLog.i("APP_START", "процесс запущен, версия 0.3.283.0535 (407855)", 0L)
        SyncScheduler.ensurePeriodic(this)
        // Возобновляем слушание переходов активности, если сбор активности включён в настройках.
        appScope.launch {
            // runCatching swallows any failure from reading settings or registering, so startup
            // continues; the Boolean returned by register is discarded.
            runCatching {
                val s = settings.get()
                if (s.collectActivity) collectors.activity.register()
            }
        }
    }

    /**
     * Runs on every start; creating a channel with an existing id does not duplicate it, and
     * Android then updates only its name and description.
     */
    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        // Канал foreground-службы сбора (низкая важность — без звука)
        val service = NotificationChannel(
            CHANNEL_COLLECTION,
            getString(R.string.notification_channel_collection),
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.notification_text) }
        nm.createNotificationChannel(service)

        // Канал предупреждений о проблемах сбора
        val alerts = NotificationChannel(
            CHANNEL_ALERTS,
            "Проблемы со сбором",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Сбор остановлен или токен отклонён" }
        nm.createNotificationChannel(alerts)
    }

    companion object {
        const val CHANNEL_COLLECTION = "retrieve_collection"
        const val CHANNEL_ALERTS = "retrieve_alerts"
        lateinit var instance: RetrieveApp
            private set

        /** Отмечает настройку завершённой и запускает сбор, если полный сбор включён и токен задан. */
        suspend fun setupCompleted(context: Context) {
            // The flag is saved before settings are read back, and the service starts only if both
            // fullCollection and hasToken are true.
            instance.settings.setSetupDone(true)
            val s = instance.settings.get()
            if (s.fullCollection && s.hasToken) CollectionForegroundService.start(context)
        }
    }
}
