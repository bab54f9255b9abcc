/*
 * Room access to log entries: insert, read newest first for display, and track which rows still
 * need uploading.
 */
package live.retrieve.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LogDao {
    @Insert
    suspend fun insert(e: LogEntity): Long

    /**
     * Only rows whose level string exactly matches one of levels are returned, newest first,
     * capped at limit.
     */
    @Query("SELECT * FROM log_entry WHERE level IN (:levels) ORDER BY tMs DESC LIMIT :limit")
    fun recentFlow(levels: List<String>, limit: Int = 500): Flow<List<LogEntity>>

    @Query("SELECT * FROM log_entry ORDER BY tMs DESC LIMIT :limit")
    suspend fun recent(limit: Int = 2000): List<LogEntity>

    /**
     * Returns rows not yet uploaded, oldest first, so a batch goes out in time order; markUploaded
     * then flags those ids.
     */
    @Query("SELECT * FROM log_entry WHERE uploaded = 0 ORDER BY tMs ASC LIMIT :limit")
    suspend fun pendingUpload(limit: Int = 200): List<LogEntity>

    @Query("UPDATE log_entry SET uploaded = 1 WHERE id IN (:ids)")
    suspend fun markUploaded(ids: List<Long>)

    /**
     * Deletes by age whatever the uploaded flag is.
     */
    @Query("DELETE FROM log_entry WHERE tMs < :beforeMs")
    suspend fun pruneOlderThan(beforeMs: Long)
}
