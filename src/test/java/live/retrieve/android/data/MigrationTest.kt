/*
 * Checks that a database file left at schema version 3 is migrated in place to version 4 when
 * AppDatabase opens it. The test lets the app's own database finish starting, closes and deletes
 * it, and clears the AppDatabase singleton so the next get() builds a fresh instance. It then
 * writes the version 3 schema and one row per table with raw SQLite, reopens through AppDatabase
 * and reads each row back through the DAOs. Finally it checks that health samples are keyed by
 * metric, time and origin.
 */
package live.retrieve.android.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import live.retrieve.android.RetrieveApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A version 3 database made by plain SQL opens at version 4 with its rows. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app = ApplicationProvider.getApplicationContext<RetrieveApp>()

    /**
     * There is no health sample table here, so the health DAO calls at the end only work if the
     * migration creates one.
     */
    private val v3 = listOf(
        "CREATE TABLE `facts` (`id` TEXT NOT NULL, `source` TEXT NOT NULL, `category` TEXT, `title` TEXT NOT NULL, `detail` TEXT, `startedAt` TEXT NOT NULL, `endedAt` TEXT, `confidence` REAL, `payloadJson` TEXT, `createdAtMs` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `lastError` TEXT, PRIMARY KEY(`id`))",
        "CREATE INDEX `index_facts_synced` ON `facts` (`synced`)",
        "CREATE INDEX `index_facts_createdAtMs` ON `facts` (`createdAtMs`)",
        "CREATE TABLE `place_label` (`placeKey` TEXT NOT NULL, `label` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`placeKey`))",
        "CREATE TABLE `location_point` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tMs` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `acc` REAL, `spd` REAL, `brg` REAL, `alt` REAL, `prov` TEXT)",
        "CREATE UNIQUE INDEX `index_location_point_tMs` ON `location_point` (`tMs`)",
        "CREATE TABLE `log_entry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tMs` INTEGER NOT NULL, `level` TEXT NOT NULL, `code` TEXT NOT NULL, `msg` TEXT NOT NULL, `uploaded` INTEGER NOT NULL)",
        "CREATE INDEX `index_log_entry_tMs` ON `log_entry` (`tMs`)",
        "CREATE INDEX `index_log_entry_uploaded` ON `log_entry` (`uploaded`)",
    )

    @Test fun version3OpensAtVersion4WithItsRows() = runBlocking {
        // Cancelling all work keeps scheduled syncs from using the database while it is deleted
        // and rebuilt.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        val old = AppDatabase.get(app)
        val end = System.currentTimeMillis() + 10_000
        // Waits, at most 10 seconds, until startup has logged APP_START, so that write is not
        // racing the close and delete below.
        while (old.logDao().recent().none { it.code == "APP_START" } && System.currentTimeMillis() < end) Thread.sleep(20)
        old.close()
        app.deleteDatabase("retrieve_mobile.db")
        // Clears the static instance so the next AppDatabase.get opens the rebuilt file instead of
        // returning the closed database.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("retrieve_mobile.db"), null).use { db ->
            v3.forEach(db::execSQL)
            // Values follow the facts column order, and synced 0 is what makes f1 appear in
            // pending().
            db.execSQL("INSERT INTO facts VALUES (?, 'test', NULL, 'Дом', NULL, '2025-01-01T10:00:00', NULL, NULL, NULL, 1000, 0, NULL)", arrayOf("f1"))
            db.execSQL("INSERT INTO place_label VALUES (?, ?, 1000)", arrayOf("p1", "Дом"))
            // Only the NOT NULL columns are given; the nullable ones stay NULL.
            db.execSQL("INSERT INTO location_point (tMs, lat, lon) VALUES (?, ?, ?)", arrayOf(2000L, 55.7, 37.6))
            db.execSQL("INSERT INTO log_entry (tMs, level, code, msg, uploaded) VALUES (?, 'info', ?, 'm', 0)", arrayOf(3000L, "OLD"))
            // This sets SQLite's user_version, which Room compares with its own version 4 to pick
            // the migration to run.
            db.version = 3
        }

        val db = AppDatabase.get(app)
        assertEquals(listOf("f1"), db.factDao().pending().map { it.id })
        assertEquals("Дом", db.placeLabelDao().get("p1")?.label)
        assertEquals(55.7, db.locationPointDao().oldest(10).single().lat, 0.0)
        assertTrue(db.logDao().recent().any { it.code == "OLD" })
        assertEquals(4, db.openHelper.readableDatabase.version)

        val dao = db.healthSampleDao()
        // The second upsert turns the (steps, 1, a) row into 7.0 and adds origin b as its own row,
        // so the key is metric, time and origin together. Sorting by origin fixes the order for
        // the comparison.
        dao.upsertAll(listOf(HealthSampleEntity(metric = "steps", tMs = 1, value = 5.0, origin = "a")))
        dao.upsertAll(listOf(HealthSampleEntity(metric = "steps", tMs = 1, value = 7.0, origin = "a"),
            HealthSampleEntity(metric = "steps", tMs = 1, value = 9.0, origin = "b")))
        assertEquals(listOf("a" to 7.0, "b" to 9.0), dao.oldest(10).map { it.origin to it.value }.sortedBy { it.first })
        db.close()
    }
}
