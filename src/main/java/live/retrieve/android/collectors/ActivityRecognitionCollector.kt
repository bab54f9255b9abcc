/*
 * Subscribes to Play Services activity-transition updates, delivered as broadcasts to
 * ActivityTransitionReceiver, and turns matching exits into OutgoingFact values. Between events
 * the current type and its entry time live in the PREFS SharedPreferences file, so pairing an
 * enter with its exit survives process restarts. onTransition runs once per event: an enter
 * overwrites the stored state, an exit reads and clears it.
 */
package live.retrieve.android.collectors

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import live.retrieve.android.log.AppLog
import live.retrieve.android.setup.Perms
import live.retrieve.android.sync.OutgoingFact
import live.retrieve.android.sync.StableId
import live.retrieve.android.sync.millisToIso

/**
 * Переходы активности через ActivityTransition API (Play Services).
 *
 * Факт пишем только по ВЫХОДУ из состояния (enter → exit даёт длительность);
 * неподвижность фактом не пишем.
 */
class ActivityRecognitionCollector(private val context: Context) {

    fun hasPermission(): Boolean = Perms.activity(context)

    /**
     * The fixed request code and identical intent make register and unregister refer to the same
     * PendingIntent; it is mutable because Play Services adds the transition result as extras.
     */
    private fun pendingIntent(): PendingIntent {
        val intent = Intent(context, ActivityTransitionReceiver::class.java)
        return PendingIntent.getBroadcast(
            context, 42, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /** Регистрирует подписку. Без разрешения ничего не делает и возвращает false. */
    fun register(): Boolean {
        if (!hasPermission()) return false
        // Each type gets an enter and an exit transition, so the five types yield ten requested
        // transitions.
        val transitions = TYPES.flatMap { type ->
            listOf(
                ActivityTransition.Builder()
                    .setActivityType(type)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build(),
                ActivityTransition.Builder()
                    .setActivityType(type)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                    .build()
            )
        }
        // Returns true as soon as the request is issued; a later asynchronous failure reaches only
        // the log, through the failure listener.
        return try {
            val task = ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), pendingIntent())
            task.addOnSuccessListener {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong("registered_at", System.currentTimeMillis()).apply()
            }
            // Сбой регистрации пишем в журнал (с дедупликацией на 6 часов).
            task.addOnFailureListener { e ->
                AppLog.w("ACTIVITY_REGISTER_FAILED", "${e.javaClass.simpleName}: ${e.message}", 6 * 3600_000L)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Exceptions are ignored, so calling this without a prior registration does not propagate an
     * error.
     */
    fun unregister() {
        try {
            ActivityRecognition.getClient(context).removeActivityTransitionUpdates(pendingIntent())
        } catch (_: Exception) {}
    }

    companion object {
        const val PREFS = "retrieve_activity_state"

        /** Типы распознавания, на которых ловим переходы. */
        val TYPES = listOf(
            DetectedActivity.STILL,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.ON_BICYCLE,
        )

        /**
         * Maps a type to a display name and category; for example IN_VEHICLE gives commute, and
         * any unlisted type falls back to a generic name with other.
         */
        fun describe(type: Int): Pair<String, String> = when (type) {
            DetectedActivity.IN_VEHICLE -> "В транспорте" to "commute"
            DetectedActivity.ON_BICYCLE -> "Велосипед" to "commute"
            DetectedActivity.ON_FOOT, DetectedActivity.WALKING -> "Ходьба" to "commute"
            DetectedActivity.RUNNING -> "Бег" to "other"
            DetectedActivity.STILL -> "Неподвижность" to "quiet"
            else -> "Активность" to "other"
        }

        /**
         * Возвращает факт (только на EXIT значимого перехода) или null.
         */
        fun onTransition(
            context: Context,
            deviceId: String,
            type: Int,
            enter: Boolean,
            atMs: Long
        ): OutgoingFact? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An enter always replaces any stored state, so an earlier enter whose exit never
            // arrived is simply forgotten.
            if (enter) {
                // Запоминаем текущее состояние и время входа.
                prefs.edit().putInt("cur_type", type).putLong("cur_since", atMs).apply()
                return null
            }
            // EXIT: длительность считаем от парного enter того же типа.
            val curType = prefs.getInt("cur_type", -1)
            val since = prefs.getLong("cur_since", 0L)
            // State is cleared on every exit, even a mismatched one, so each enter produces at
            // most one fact and a repeated exit returns null.
            prefs.edit().remove("cur_type").remove("cur_since").apply()
            // Null when no enter was stored (type -1), the stored type differs, the entry time is
            // missing, or the activity was STILL.
            if (curType != type || since <= 0L || type == DetectedActivity.STILL) return null
            val durationMs = atMs - since
            // Example: entering WALKING at 1,000,000 ms and exiting at 1,300,000 ms gives 300,000
            // ms, which passes and reports 5 minutes; an exit at 1,050,000 ms gives 50,000 ms and
            // is dropped.
            if (durationMs < 60_000L) return null  // меньше минуты — шум

            val (name, category) = describe(type)
            // Integer division truncates, so 119,999 ms reports 1 minute.
            val minutes = durationMs / 60_000
            // The fact spans entry to exit time, and its id is built only from device, type and
            // entry time, so the same pair always yields the same id.
            return OutgoingFact(
                "mobile",
                category,
                name,
                "распознавание активности, $minutes мин",
                millisToIso(since),
                millisToIso(atMs),
                0.7,
                mapOf(
                    "kind" to "activity",
                    "activityType" to type,
                    "activityName" to name
                ),
                StableId.of("act", deviceId, type, since)
            )
        }
    }
}
