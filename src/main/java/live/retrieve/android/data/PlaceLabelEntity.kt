/*
 * Room entity mapping a placeKey to a label; updatedAtMs defaults to the current time at
 * construction.
 */
package live.retrieve.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "place_label")
data class PlaceLabelEntity(
    @PrimaryKey val placeKey: String,
    val label: String,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
