/*
 * Room access to place labels keyed by placeKey: single lookup, full list, live list, upsert and
 * delete.
 */
package live.retrieve.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaceLabelDao {
    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM place_label WHERE placeKey = :key")
    suspend fun get(key: String): PlaceLabelEntity?

    @Query("SELECT * FROM place_label")
    suspend fun all(): List<PlaceLabelEntity>

    /**
     * Emits the whole table again whenever place_label changes.
     */
    @Query("SELECT * FROM place_label")
    fun allFlow(): Flow<List<PlaceLabelEntity>>

    /**
     * REPLACE overwrites any row with the same placeKey, so one call either inserts or updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(label: PlaceLabelEntity)

    @Query("DELETE FROM place_label WHERE placeKey = :key")
    suspend fun delete(key: String)
}
