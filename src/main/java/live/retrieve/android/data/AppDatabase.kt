/*
 * Defines the Room database that holds the facts, location point, place label, log and health
 * sample tables at schema version 4, with one DAO accessor per table. get() lazily builds one
 * shared instance and returns that same object on every later call. Each migration only creates a
 * new table and its indexes, so they chain in order: a version 1 file runs 1→2, 2→3 and 3→4. A
 * version with no migration path is dropped and recreated instead.
 */
package live.retrieve.android.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Changing any entity needs a higher version and a matching migration, or the destructive fallback
 * wipes user data on upgrade; exportSchema = false means no schema JSON is written.
 */
@Database(
    entities = [FactEntity::class, LocationPointEntity::class, PlaceLabelEntity::class, LogEntity::class, HealthSampleEntity::class],
    version = 4,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun factDao(): FactDao
    abstract fun locationPointDao(): LocationPointDao
    abstract fun placeLabelDao(): PlaceLabelDao
    abstract fun logDao(): LogDao
    abstract fun healthSampleDao(): HealthSampleDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        // v1→v2: adds the location_point table; existing data is kept.
        private val MIGRATION_1_2 = object : androidx.room.migration.Migration(1, 2) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `location_point` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`tMs` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, " +
                        "`acc` REAL, `spd` REAL, `brg` REAL, `alt` REAL, `prov` TEXT)",
                )
                // Unique on tMs, so two location points with the same millisecond timestamp cannot
                // both be stored.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_location_point_tMs` ON `location_point` (`tMs`)")
            }
        }

        // v2→v3: adds the log_entry table; existing data is kept.
        private val MIGRATION_2_3 = object : androidx.room.migration.Migration(2, 3) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `log_entry` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`tMs` INTEGER NOT NULL, `level` TEXT NOT NULL, `code` TEXT NOT NULL, " +
                        "`msg` TEXT NOT NULL, `uploaded` INTEGER NOT NULL)",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_log_entry_tMs` ON `log_entry` (`tMs`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_log_entry_uploaded` ON `log_entry` (`uploaded`)")
            }
        }

        // v3→v4: adds the health_samples table; existing data is kept.
        private val MIGRATION_3_4 = object : androidx.room.migration.Migration(3, 4) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `health_samples` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`metric` TEXT NOT NULL, `tMs` INTEGER NOT NULL, `eMs` INTEGER, " +
                        "`value` REAL NOT NULL, `origin` TEXT NOT NULL)",
                )
                // This composite unique key is what HealthSampleDao.upsertAll's REPLACE strategy
                // collides on, so a repeated metric/origin/tMs overwrites the old value.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_health_samples_metric_origin_tMs` ON `health_samples` (`metric`, `origin`, `tMs`)")
            }
        }

        /**
         * Double-checked locking: the first check avoids locking once built, and the second inside
         * synchronized stops two racing threads from each building a database; applicationContext
         * keeps the singleton from holding an Activity.
         */
        fun get(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext, AppDatabase::class.java, "retrieve_mobile.db",
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    // Without a matching migration, recreate the database instead of failing to open it.
                    .fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }
        }
    }
}
