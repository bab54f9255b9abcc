/*
 * Checks what process start leaves behind and how AppLog stores rows. The log table is polled
 * because inserts land in the background.
 */
package live.retrieve.android

import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import live.retrieve.android.log.AppLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Старт процесса и журнал приложения. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<RetrieveApp>()

    /** The rows stored under [code] once at least [n] are there (inserts run in the background). */
    private fun logged(code: String, n: Int = 1): List<String> {
        // Re-queries the log on each call and keeps rows with this code, formatted as "level msg".
        val rows = { runBlocking { app.database.logDao().recent() }.filter { it.code == code }.map { "${it.level} ${it.msg}" } }
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // Once enough rows exist, it waits a little and reads again, so a late extra row would
            // still show. With n equal to 0 this happens on the first pass.
            if (rows().size >= n) return Thread.sleep(100).let { rows() }
            Thread.sleep(20)
        }
        return rows()
    }

    @Test fun startCreatesChannelsLogsAndSchedulesSync() {
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf(RetrieveApp.CHANNEL_COLLECTION, RetrieveApp.CHANNEL_ALERTS), channels.toSet())
        // Exactly one start row is expected, at info level.
        assertEquals(listOf("info процесс запущен, версия 0.3.283.0535 (407855)"), logged("APP_START"))
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("retrieve_sync_periodic").get().isNotEmpty())
    }

    @Test fun logStoresRepeatsOnceWithinWindowAndKeepsDebugOut() {
        AppLog.w("T", "один")
        AppLog.w("T", "один")
        AppLog.w("T", "два")
        AppLog.d("D", "отладка")
        // throttleMs of zero lets this row through, and its stored text is cut to 500 characters.
        AppLog.e("E", "x".repeat(600), throttleMs = 0L)
        // The repeated "один" is stored once within the window. Sorting keeps the check
        // independent of row order.
        assertEquals(listOf("warn два", "warn один"), logged("T", 2).sorted())
        assertEquals(500, logged("E").single().length - "error ".length)
        assertEquals(emptyList<String>(), logged("D", 0))
    }
}
