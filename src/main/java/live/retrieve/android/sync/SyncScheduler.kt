package live.retrieve.android.sync

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Планирование WorkManager. Строчки/имена не менять — WorkManager persist'ит работу по имени. */
object SyncScheduler {

    /**
     * These names are the unique-work keys. Renaming one leaves the old job scheduled alongside
     * the new one.
     */
    private const val PERIODIC = "retrieve_sync_periodic"
    private const val ONCE = "retrieve_sync_once"

    /**
     * Периодическая синхронизация каждые 15 минут (минимум WorkManager для периодической работы).
     */
    fun ensurePeriodic(context: Context) {
        // 15 minutes is WorkManager's minimum periodic interval, and shorter values are raised to
        // it.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .build()
        // Calling this on every start never adds a second periodic job, because the name is
        // unique.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            // UPDATE: уже запланированная работа с тем же именем обновляется.
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    /** Разовая синхронизация с флагом manual; заменяет ожидающую разовую. */
    fun flushNow(context: Context) {
        // Only this one-time request carries manual=true.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf(SyncWorker.KEY_MANUAL to true))
            .build()
        // REPLACE cancels any pending or running one-time sync of the same name, so repeated calls
        // end with a single run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ONCE,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
