package live.retrieve.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Bulk upsert, draining of the oldest samples and pruning. */
@Dao
interface HealthSampleDao {
    /** Rows colliding on the (metric, origin, tMs) unique index are replaced with the new value. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(samples: List<HealthSampleEntity>)

    /**
     * Nothing marks a sample as taken, so the same rows come back until deleted by id or pruned.
     */
    @Query("SELECT * FROM health_samples ORDER BY tMs ASC LIMIT :limit")
    suspend fun oldest(limit: Int): List<HealthSampleEntity>

    @Query("DELETE FROM health_samples WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)

    /**
     * Deletes by age alone, whether or not the samples were ever sent.
     */
    @Query("DELETE FROM health_samples WHERE tMs < :beforeMs")
    suspend fun pruneOlderThan(beforeMs: Long)

    @Query("SELECT COUNT(*) FROM health_samples")
    suspend fun count(): Int
}
