package live.retrieve.android.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import live.retrieve.android.RetrieveApp
import live.retrieve.android.log.AppLog
import live.retrieve.android.service.Alerts
import live.retrieve.android.service.CollectionForegroundService

/**
 * Страховка процесса сбора.
 *
 * Проверяет, жив ли foreground-сбор, и при необходимости поднимает его, затем запускает
 * периодические сборщики и досылает хвост очереди фактов.
 */
class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val app = applicationContext as? RetrieveApp ?: RetrieveApp.instance
            // Ручной запуск передаётся флагом во входных данных воркера.
            val manual = inputData.getBoolean(KEY_MANUAL, false)

            // Подписка на распознавание активности — если она включена в настройках.
            val settings = app.settings.get()
            if (settings.collectActivity) app.collectors.activity.register()

            if (!manual) {
                // Сервис сбора должен работать, но не жив — перезапускаем; если запуск
                // не удался, показываем уведомление об остановке сбора.
                if (settings.setupDone && settings.fullCollection && settings.hasToken && !CollectionForegroundService.isAlive(app)) {
                    AppLog.w("WATCHDOG_RESTART", "сервис сбора не работал — перезапуск из watchdog", 0L)
                    if (!CollectionForegroundService.tryStart(app, force = true)) {
                        Alerts.collectionStopped(app, "Фоновый сбор остановлен системой. Нажмите, чтобы возобновить.")
                    }
                }
            }

            // Если foreground-сбор живой — на фоновом тике SyncWorker ничего не делает.
            if (manual || !CollectionForegroundService.isAlive(app)) {
                app.collectors.collectPeriodic(if (manual) "manual" else "watchdog", full = true)
                if (!settings.hasToken) return Result.success() // не залогинен — досылать нечего
                val flush = app.factQueue.flush(if (manual) "manual" else "watchdog")
                if (!flush.ok && flush.kind == ErrorKind.NETWORK) Result.retry() else Result.success()
            } else {
                Result.success()
            }
        } catch (e: Exception) {
            // Сбор/sync не должен падать молча — в лог + повтор.
            AppLog.e("WORKER_FAILED", "${e.javaClass.simpleName}: ${e.message}")
            Result.retry()
        }
    }

    companion object {
        const val KEY_MANUAL = "manual"
    }
}
