/*
 * Room row for one fact: the id is a caller-supplied string, createdAtMs defaults to construction
 * time, and synced and lastError track upload state.
 */
package live.retrieve.android.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indexes serve FactDao's filters on synced and its ordering and pruning by createdAtMs.
 */
@Entity(tableName = "facts", indices = [Index("synced"), Index("createdAtMs")])
data class FactEntity(
    @PrimaryKey val id: String,
    val source: String,
    val category: String?,
    val title: String,
    val detail: String?,
    val startedAt: String,
    val endedAt: String?,
    val confidence: Double?,
    val payloadJson: String?,
    val createdAtMs: Long = System.currentTimeMillis(),
    val synced: Boolean = false,
    val lastError: String? = null,
)
