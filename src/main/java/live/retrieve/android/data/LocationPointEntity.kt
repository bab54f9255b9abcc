/*
 * Room entity holding one location fix per row; the unique tMs index allows only one point per
 * millisecond timestamp.
 */
package live.retrieve.android.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "location_point", indices = [Index(value = ["tMs"], unique = true)])
data class LocationPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tMs: Long,
    val lat: Double,
    val lon: Double,
    val acc: Float?,
    val spd: Float?,
    val brg: Float?,
    val alt: Double?,
    val prov: String?,
)
