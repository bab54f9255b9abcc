/*
 * Room entity holding one numeric health sample per row in health_samples.
 */
package live.retrieve.android.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Metric, origin and tMs together must be unique, so a second row equal in all three conflicts.
 */
@Entity(
    tableName = "health_samples",
    indices = [Index(value = ["metric", "origin", "tMs"], unique = true)],
)
data class HealthSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val metric: String,
    val tMs: Long,
    val eMs: Long? = null,
    val value: Double,
    val origin: String,
)
