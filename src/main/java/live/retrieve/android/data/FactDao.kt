/*
 * Room DAO that treats the facts table as an upload queue. Callers read the oldest unsynced rows
 * in batches with pending(), then record each result with markSynced or markError. pruneSynced
 * later removes old synced rows.
 */
package live.retrieve.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FactDao {
    /**
     * IGNORE keeps the existing row when an id is already present, including its synced flag and
     * lastError.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(fact: FactEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(facts: List<FactEntity>)

    @Query("SELECT * FROM facts WHERE synced = 0 ORDER BY createdAtMs ASC LIMIT :limit")
    suspend fun pending(limit: Int = 100): List<FactEntity>

    @Query("SELECT COUNT(*) FROM facts WHERE synced = 0")
    suspend fun pendingCount(): Int

    // Reactive count; re-emits whenever the facts table changes. Same query as pendingCount().
    @Query("SELECT COUNT(*) FROM facts WHERE synced = 0")
    fun pendingCountFlow(): Flow<Int>

    /**
     * Marking a row synced also clears any error left by an earlier failed attempt.
     */
    @Query("UPDATE facts SET synced = 1, lastError = NULL WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    @Query("UPDATE facts SET lastError = :error WHERE id IN (:ids)")
    suspend fun markError(ids: List<String>, error: String)

    /**
     * Unsynced facts are never deleted here, whatever their age.
     */
    @Query("DELETE FROM facts WHERE synced = 1 AND createdAtMs < :beforeMs")
    suspend fun pruneSynced(beforeMs: Long)
}
