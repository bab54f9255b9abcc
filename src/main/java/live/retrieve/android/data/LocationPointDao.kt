/*
 * Room access to stored location points: batch insert, counts, reading the oldest first, and
 * deleting by id or by age.
 */
package live.retrieve.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationPointDao {
    /**
     * With the unique index on tMs, any point whose timestamp already exists is skipped instead of
     * failing the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(points: List<LocationPointEntity>)

    @Query("DELETE FROM location_point WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM location_point")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM location_point")
    fun countFlow(): Flow<Int>

    /**
     * Ascending tMs returns the earliest points first, and their ids can then be passed to delete.
     */
    @Query("SELECT * FROM location_point ORDER BY tMs ASC LIMIT :limit")
    suspend fun oldest(limit: Int): List<LocationPointEntity>

    @Query("DELETE FROM location_point WHERE tMs < :beforeMs")
    suspend fun pruneOlderThan(beforeMs: Long)
}
