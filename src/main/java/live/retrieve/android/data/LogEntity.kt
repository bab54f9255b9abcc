/*
 * Room entity for one log line; the uploaded flag starts false, and tMs and uploaded are indexed
 * for the DAO's queries.
 */
package live.retrieve.android.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "log_entry", indices = [Index("tMs"), Index("uploaded")])
data class LogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tMs: Long,
    val level: String,
    val code: String,
    val msg: String,
    val uploaded: Boolean = false,
)
