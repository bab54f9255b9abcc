/*
 * Reads wearable health data from Health Connect and turns it into HealthSampleEntity rows and
 * OutgoingFact events, which it passes to a persist callback supplied by the caller. sync() walks
 * a fixed table of record types, skipping disabled groups and types whose permission is not
 * granted. For each type, syncType() either pulls incremental changes with a stored changes token
 * or, when there is no token or it has expired, rereads a bounded history window. Summed types are
 * re-aggregated into 15-minute buckets over the affected time span, while the other types are
 * converted record by record. All persistent state lives in one SharedPreferences file: per-type
 * tokens and finish times, a map of source apps to devices, and the last snapshot of the
 * installed-app check.
 */
package live.retrieve.android.collectors

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass
import live.retrieve.android.data.HealthSampleEntity
import live.retrieve.android.log.AppLog
import live.retrieve.android.sync.OutgoingFact
import live.retrieve.android.sync.millisToIso
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сбор данных часов и браслетов через Health Connect: инкрементально по changes-токенам,
 * а при первом запуске или истёкшем токене — перечитывание истории (до 30 дней).
 * Приложения-источники и их устройства копятся в prefs для диагностики.
 */
class HealthConnectCollector(
    private val context: Context,
    private val deviceId: () -> String,
) {
    /**
     * status() produces only the first three values; NO_PERMISSION exists so that callers and
     * statusLabelRu can describe a missing grant.
     */
    enum class Status { AVAILABLE, UPDATE_REQUIRED, UNAVAILABLE, NO_PERMISSION }

    /**
     * Holds the keys "tok_<key>" and "last_ok_ms_<key>" for each type, plus "origins" and
     * "wearable_apps"; all of them are read and written only through this class.
     */
    private val prefs = context.getSharedPreferences("retrieve_health_state", Context.MODE_PRIVATE)

    /**
     * key names the metric and the pref entries, group is the unit that callers disable, and a
     * non-null aggregate sends the type down the bucketed-sum path instead of per-record
     * conversion.
     */
    private class HcType(
        val key: String,
        val type: KClass<out Record>,
        val group: String,
        val aggregate: AggregateMetric<*>? = null,
    )

    /**
     * Types are synced in list order. Both calorie types share the "calories" group, so disabling
     * that group skips both of them.
     */
    private val types = listOf(
        HcType("heart_rate", HeartRateRecord::class, "heart_rate"),
        HcType("steps", StepsRecord::class, "steps", StepsRecord.COUNT_TOTAL),
        HcType("sleep", SleepSessionRecord::class, "sleep"),
        HcType("spo2", OxygenSaturationRecord::class, "spo2"),
        HcType("hrv", HeartRateVariabilityRmssdRecord::class, "hrv"),
        HcType("resting_hr", RestingHeartRateRecord::class, "resting_hr"),
        HcType("active_kcal", ActiveCaloriesBurnedRecord::class, "calories", ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
        HcType("total_kcal", TotalCaloriesBurnedRecord::class, "calories", TotalCaloriesBurnedRecord.ENERGY_TOTAL),
        HcType("distance", DistanceRecord::class, "distance", DistanceRecord.DISTANCE_TOTAL),
        HcType("exercise", ExerciseSessionRecord::class, "exercise"),
        HcType("respiratory_rate", RespiratoryRateRecord::class, "respiratory_rate"),
        HcType("weight", WeightRecord::class, "weight"),
    )

    /** Разрешения на чтение данных. Фоновое — отдельно и опционально (см. permissionsToRequest). */
    val dataPermissions: Set<String> = types.map { HealthPermission.getReadPermission(it.type) }.toSet()

    /**
     * hasDataPermissions needs all three of these; sync() itself proceeds when any single data
     * permission is granted.
     */
    private val corePermissions = setOf(
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
    )

    /**
     * Any SDK status other than the two matched codes, including codes added later, is treated as
     * unavailable.
     */
    fun status(): Status = when (HealthConnectClient.getSdkStatus(context)) {
        HealthConnectClient.SDK_AVAILABLE -> Status.AVAILABLE
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Status.UPDATE_REQUIRED
        else -> Status.UNAVAILABLE
    }

    /**
     * The when must list all four enum values to compile as an expression, even though status()
     * never yields NO_PERMISSION.
     */
    fun statusLabelRu(): String = when (status()) {
        Status.AVAILABLE -> "Health Connect доступен"
        Status.UPDATE_REQUIRED -> "нужно обновить Health Connect"
        Status.UNAVAILABLE -> "Health Connect недоступен — пропуск"
        Status.NO_PERMISSION -> "нет разрешений Health Connect"
    }

    /** Поддерживает ли провайдер фоновое чтение. */
    fun backgroundReadSupported(): Boolean = runCatching {
        // The && short-circuits, so getOrCreate is reached only when the SDK is available; any
        // exception inside runCatching gives false.
        status() == Status.AVAILABLE &&
            HealthConnectClient.getOrCreate(context).features
                .getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }.getOrDefault(false)

    /** Что спрашиваем у пользователя: всегда данные; фоновое — только если провайдер его умеет. */
    suspend fun permissionsToRequest(): Set<String> = buildSet {
        // The data permissions are always requested. The background permission is added only when
        // the provider reports the feature, so the request never holds a permission the provider
        // cannot grant.
        addAll(dataPermissions)
        if (backgroundReadSupported()) add(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
    }

    /**
     * Returns an empty set when Health Connect is unavailable or the query fails, so callers can
     * treat "unavailable" and "nothing granted" the same way.
     */
    suspend fun granted(): Set<String> {
        return try {
            if (status() != Status.AVAILABLE) return emptySet()
            HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the general catch below.
            throw e
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * Only heart rate, steps and sleep count here; for example, a grant covering only weight and
     * spo2 gives false.
     */
    suspend fun hasDataPermissions(): Boolean = granted().containsAll(corePermissions)

    suspend fun hasBackgroundPermission(): Boolean =
        HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND in granted()

    /** Снимок разрешений для диагностики. */
    suspend fun permissionSnapshot(): Map<String, Boolean> {
        // When the SDK is unavailable the map is empty rather than holding false values, so the
        // caller gets no keys at all.
        if (status() != Status.AVAILABLE) return emptyMap()
        val g = granted()
        return mapOf(
            "health" to g.intersect(dataPermissions).isNotEmpty(),
            "healthBackground" to (HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND in g || !backgroundReadSupported()),
        )
    }

    /** Известные приложения-источники и их устройства — из сохранённых origins. */
    fun originsJson(): List<JSONObject> {
        // Returns an empty list when nothing has been stored yet or when the stored text is not
        // valid JSON.
        val raw = prefs.getString(KEY_ORIGINS, null) ?: return emptyList()
        return runCatching {
            val o = JSONObject(raw)
            // Each package key becomes {"pkg", "device"}. A package that was stored with an empty
            // object still gets "device": {}, because optJSONObject returns that empty object and
            // not null.
            o.keys().asSequence().map { pkg ->
                JSONObject().put("pkg", pkg).also { entry -> o.optJSONObject(pkg)?.let { entry.put("device", it) } }
            }.toList()
        }.getOrDefault(emptyList())
    }

    /** Синхронизирует все разрешённые и не отключённые типы; возвращает число замеров и событий. */
    suspend fun sync(
        disabledGroups: Set<String>,
        persist: suspend (samples: List<HealthSampleEntity>, facts: List<OutgoingFact>) -> Unit,
        now: Long = System.currentTimeMillis(),
    ): Int {
        // A return of 0 means "nothing synced" and covers an unavailable SDK, a client failure and
        // missing permissions alike.
        if (status() != Status.AVAILABLE) return 0
        val client = try {
            HealthConnectClient.getOrCreate(context)
        } catch (e: Exception) {
            AppLog.w("HC_CLIENT", "${e.javaClass.simpleName}: ${e.message}", 6 * 3_600_000L)
            return 0
        }
        val granted = try {
            client.permissionController.getGrantedPermissions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w("HC_PERMS", "${e.javaClass.simpleName}: ${e.message}", 6 * 3_600_000L)
            return 0
        }
        // Any one data permission is enough to continue; whether each type is granted is checked
        // separately at the start of the loop.
        if (granted.intersect(dataPermissions).isEmpty()) {
            AppLog.w(
                "HC_NO_PERMISSION",
                "нет разрешений Health Connect — данные браслета не собираются",
                12 * 3_600_000L,
            )
            return 0
        }
        var total = 0
        for (t in types) {
            // A type is skipped when its group is disabled or its own read permission is missing,
            // and nothing is counted for it.
            if (t.group in disabledGroups) continue
            if (HealthPermission.getReadPermission(t.type) !in granted) continue
            try {
                // Failures are caught per type, so one failing type does not stop the rest. The
                // failed type keeps its old token because syncType saves the token only on
                // success.
                total += syncType(client, t, now, persist)
            } catch (e: CancellationException) {
                throw e
            } catch (e: SecurityException) {
                // Фоновое чтение не выдано.
                AppLog.w(
                    "HC_BG_DENIED",
                    "${t.key}: чтение в фоне не разрешено — данные придут при открытии приложения",
                    6 * 3_600_000L,
                )
            } catch (e: Exception) {
                // Any other failure for this type is logged with the type key and the exception
                // class, and the loop moves on.
                AppLog.w(
                    "HC_READ_FAILED",
                    "${t.key}: ${e.javaClass.simpleName}: ${e.message}",
                    3_600_000L,
                )
            }
        }
        // The total is the sum of the samples and facts from every type that synced successfully.
        return total
    }

    private suspend fun syncType(
        client: HealthConnectClient,
        t: HcType,
        now: Long,
        persist: suspend (List<HealthSampleEntity>, List<OutgoingFact>) -> Unit,
    ): Int {
        // The token is stored per type because a changes token is requested for a single record
        // type.
        val key = "tok_${t.key}"
        var token = prefs.getString(key, null)
        var backfillSince: Long? = null

        val changed = mutableListOf<Record>()
        // No stored token means a first run or a reset: a fresh token is taken before reading, and
        // history is rebuilt from the backfill window.
        if (token == null) {
            // Первый запуск: берём токен + один раз перечитываем последние 30 дней истории.
            token = client.getChangesToken(ChangesTokenRequest(setOf(t.type)))
            backfillSince = now - BACKFILL_DAYS * DAY
        } else {
            // Pages of changes are drained until hasMore is false. Each page's nextChangesToken
            // replaces the token, so the saved token points past everything read here.
            var expired = false
            var resp = client.getChanges(token)
            while (true) {
                // Expiry is checked before the page's changes are used, because an expired
                // response cannot be resumed.
                if (resp.changesTokenExpired) {
                    expired = true
                    break
                }
                for (change in resp.changes) {
                    // Only inserts and updates written by other apps are kept; deletions are
                    // ignored, and records this app wrote itself are filtered out.
                    if (change is UpsertionChange &&
                        change.record.metadata.dataOrigin.packageName != context.packageName
                    ) changed.add(change.record)
                }
                token = resp.nextChangesToken
                if (!resp.hasMore) break
                resp = client.getChanges(token)
            }
            if (expired) {
                AppLog.i(
                    "HC_TOKEN_EXPIRED",
                    "${t.key}: токен изменений истёк — перечитываю историю",
                    0L,
                )
                // A new token is taken before the reread so that changes arriving after this point
                // are seen on the next sync.
                token = client.getChangesToken(ChangesTokenRequest(setOf(t.type)))
                // The reread starts at whichever is later: 30 days ago, or two days before this
                // type's last finished sync. For example, if it finished 5 days ago, it rereads
                // from 7 days ago. If it never finished, the stored 0 minus two days loses, and
                // the full 30 days are reread.
                backfillSince = maxOf(now - BACKFILL_DAYS * DAY, prefs.getLong("${KEY_LAST_OK}_${t.key}", 0L) - 2 * DAY)
                // Changes gathered before the expiry are dropped because the reread below covers
                // the same time range.
                changed.clear()
            }
        }

        // Summed types get their backfill from aggregation over the whole window, so no raw
        // records are read for them. In that case changed stays empty, and rememberOrigins learns
        // nothing from a backfill of those types.
        if (backfillSince != null && t.aggregate == null) {
            changed.addAll(readAll(client, t.type, backfillSince, now))
        }

        val samples = mutableListOf<HealthSampleEntity>()
        val facts = mutableListOf<OutgoingFact>()
        // Incremental sums cover the earliest start to the latest end among the changed records.
        // For example, steps records spanning 09:10–09:40 re-aggregate buckets from 09:00 to
        // 09:45. Zero buckets are kept only in incremental mode; a 30-day backfill would otherwise
        // emit up to 2,880 empty buckets (96 per day).
        if (t.aggregate != null) {
            val span = backfillSince?.let { it to now } ?: timeRange(changed)
            if (span != null) samples.addAll(aggregateBuckets(client, t, span.first, span.second, zeros = backfillSince == null))
        } else {
            // Every other type is converted record by record into samples and facts.
            changed.forEach { toSamplesAndFacts(t, it, samples, facts) }
        }
        // Origins are recorded from the raw changed records, including those of summed types read
        // incrementally.
        rememberOrigins(changed)
        // persist runs before the token is saved, so if persist throws, the token stays put and
        // the same changes are read again on the next sync.
        if (samples.isNotEmpty() || facts.isNotEmpty()) persist(samples, facts)
        // This type's finish time; token expiry later uses it to bound the reread.
        prefs.edit().putString(key, token).putLong("${KEY_LAST_OK}_${t.key}", now).apply()
        // The backfill log line is written only when the reread produced something; an empty
        // backfill logs nothing.
        if (backfillSince != null && (samples.isNotEmpty() || facts.isNotEmpty())) {
            AppLog.i(
                "HC_BACKFILL",
                "${t.key}: загружено за $BACKFILL_DAYS дн — замеров ${samples.size}, событий ${facts.size}",
                0L,
            )
        }
        // The count is samples plus facts, so one sleep session with 5 stages counts as 6.
        return samples.size + facts.size
    }

    /** Полное чтение по времени с пагинацией — для выгрузки истории. */
    private suspend fun readAll(
        client: HealthConnectClient,
        type: KClass<out Record>,
        from: Long,
        to: Long,
    ): List<Record> {
        // Pages of 1,000 are read until no page token is left or 200,000 records have been
        // collected. The ceiling check runs after each page is added, so the list can reach the
        // ceiling but stops there.
        val all = mutableListOf<Record>()
        var pageToken: String? = null
        do {
            val resp = client.readRecords(
                ReadRecordsRequest(
                    type,
                    TimeRangeFilter.between(Instant.ofEpochMilli(from), Instant.ofEpochMilli(to)),
                    pageSize = 1000,
                    pageToken = pageToken,
                ),
            )
            all.addAll(resp.records)
            pageToken = resp.pageToken
        } while (pageToken != null && all.size < 200_000) // страховочный потолок
        return all
    }

    /**
     * Only the four interval types that have an aggregate count toward the range; records of any
     * other type are skipped by the continue.
     */
    private fun timeRange(records: List<Record>): Pair<Long, Long>? {
        if (records.isEmpty()) return null
        var lo = Long.MAX_VALUE
        var hi = Long.MIN_VALUE
        for (r in records) {
            val (s, e) = when (r) {
                is StepsRecord -> r.startTime.toEpochMilli() to r.endTime.toEpochMilli()
                is DistanceRecord -> r.startTime.toEpochMilli() to r.endTime.toEpochMilli()
                is ActiveCaloriesBurnedRecord -> r.startTime.toEpochMilli() to r.endTime.toEpochMilli()
                is TotalCaloriesBurnedRecord -> r.startTime.toEpochMilli() to r.endTime.toEpochMilli()
                else -> continue
            }
            lo = min(lo, s)
            hi = max(hi, e)
        }
        // lo keeps its sentinel only when no record matched, so null here means "nothing to
        // re-aggregate" rather than an empty range.
        return if (lo != Long.MAX_VALUE) lo to hi else null
    }

    /** Суммы (шаги, дистанция, калории) агрегатом по 15-минутным бакетам. */
    private suspend fun aggregateBuckets(
        client: HealthConnectClient,
        t: HcType,
        from: Long,
        to: Long,
        zeros: Boolean,
    ): List<HealthSampleEntity> {
        // A type without an aggregate metric yields an empty list.
        val metric = t.aggregate ?: return emptyList()
        val out = mutableListOf<HealthSampleEntity>()
        // Границы окна выравниваем по бакетам; конец — не дальше ближайшего бакета после текущего момента.
        var start = from - from % BUCKET
        // The end is aligned up to the next boundary, or one full bucket further when to is
        // already aligned: 10:52 gives 11:00, and 11:00 gives 11:15. It is capped at one bucket
        // past the current clock. With a 30-day span the loop makes 11 requests: ten full
        // three-day windows and a short final one.
        val end = minOf(to + BUCKET - to % BUCKET, System.currentTimeMillis() + BUCKET)
        while (start < end) {
            // Запрашиваем окнами не длиннее трёх суток.
            val last = minOf(end, start + 3 * DAY)
            val resp = client.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    setOf(metric),
                    TimeRangeFilter.between(Instant.ofEpochMilli(start), Instant.ofEpochMilli(last)),
                    Duration.ofMillis(BUCKET),
                ),
            )
            for (b in resp) {
                // The result type depends on the metric: Long for step counts, Length and Energy
                // converted to metres and kilocalories, or a plain Double. A bucket with no value
                // for the metric is skipped.
                val v: Double = when (val raw = b.result[metric]) {
                    is Long -> raw.toDouble()
                    is Length -> raw.inMeters
                    is Energy -> raw.inKilocalories
                    is Double -> raw
                    else -> continue
                }
                if (v > 0.0 || zeros) {
                    // origin is empty because a bucket sum merges all source apps; eMs carries the
                    // bucket end, so each sample spans 15 minutes.
                    out.add(HealthSampleEntity(metric = t.key, tMs = b.startTime.toEpochMilli(), eMs = b.endTime.toEpochMilli(), value = round2(v), origin = ""))
                }
            }
            // Each window starts exactly where the previous one ended, so every bucket is
            // requested once.
            start = last
        }
        return out
    }

    private fun toSamplesAndFacts(
        t: HcType,
        r: Record,
        samples: MutableList<HealthSampleEntity>,
        facts: MutableList<OutgoingFact>,
    ) {
        // Each record is tagged with the package of its source app, and that tag goes into every
        // sample and fact it produces.
        val src = r.metadata.dataOrigin.packageName
        when (r) {
            is HeartRateRecord -> r.samples.forEach {
                samples.add(HealthSampleEntity(metric = "heart_rate", tMs = it.time.toEpochMilli(), value = it.beatsPerMinute.toDouble(), origin = src))
            }
            is RestingHeartRateRecord -> samples.add(HealthSampleEntity(metric = "resting_hr", tMs = r.time.toEpochMilli(), value = r.beatsPerMinute.toDouble(), origin = src))
            is HeartRateVariabilityRmssdRecord -> samples.add(HealthSampleEntity(metric = "hrv", tMs = r.time.toEpochMilli(), value = round2(r.heartRateVariabilityMillis), origin = src))
            is OxygenSaturationRecord -> samples.add(HealthSampleEntity(metric = "spo2", tMs = r.time.toEpochMilli(), value = round2(r.percentage.value), origin = src))
            is RespiratoryRateRecord -> samples.add(HealthSampleEntity(metric = "respiratory_rate", tMs = r.time.toEpochMilli(), value = round2(r.rate), origin = src))
            is WeightRecord -> samples.add(HealthSampleEntity(metric = "weight", tMs = r.time.toEpochMilli(), value = round2(r.weight.inKilograms), origin = src))
            is SleepSessionRecord -> {
                // Each sleep stage becomes a sample whose value is the numeric Health Connect
                // stage code and whose times bound the stage; the session as a whole also becomes
                // one fact.
                r.stages.forEach {
                    samples.add(HealthSampleEntity(metric = "sleep_stage", tMs = it.startTime.toEpochMilli(), eMs = it.endTime.toEpochMilli(), value = it.stage.toDouble(), origin = src))
                }
                facts.add(sleepFact(r, src))
            }
            is ExerciseSessionRecord -> facts.add(exerciseFact(r, src))
            else -> Unit
        }
    }

    /**
     * Minutes are truncated per stage and then summed; for example, a 90-second stage adds 1
     * minute.
     */
    private fun sleepFact(r: SleepSessionRecord, origin: String): OutgoingFact {
        val stages = r.stages.groupBy { it.stage }.mapValues { (_, xs) ->
            xs.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }
        }
        // Only deep, light, REM and awake stages appear in the text, in that order; other stage
        // codes are left out of the text but still count toward "stages" in the payload. Deep 75
        // and light 200 give "глубокий 1 ч 15 мин, лёгкий 3 ч 20 мин".
        val parts = listOfNotNull(
            stages[SleepSessionRecord.STAGE_TYPE_DEEP]?.let { "глубокий ${minutes(it)}" },
            stages[SleepSessionRecord.STAGE_TYPE_LIGHT]?.let { "лёгкий ${minutes(it)}" },
            stages[SleepSessionRecord.STAGE_TYPE_REM]?.let { "REM ${minutes(it)}" },
            stages[SleepSessionRecord.STAGE_TYPE_AWAKE]?.let { "пробуждения ${minutes(it)}" },
        )
        // The id is derived from the Health Connect record id, so reading the same session again
        // yields the same fact id. The detail joins the app name and stage text with " · " and
        // drops any part that is missing.
        return OutgoingFact(
            source = "wearable", category = "sleep", title = "Сон",
            detail = listOfNotNull(appName(origin), parts.joinToString(", ").ifEmpty { null }).joinToString(" · "),
            startedAt = millisToIso(r.startTime.toEpochMilli()),
            endedAt = millisToIso(r.endTime.toEpochMilli()),
            confidence = 0.9,
            payload = mapOf("kind" to "sleep_session", "origin" to origin, "stages" to r.stages.size),
            id = "sleep_${r.metadata.id}",
        )
    }

    private fun exerciseFact(r: ExerciseSessionRecord, origin: String): OutgoingFact {
        // The title is chosen in order: a non-blank record title, then the mapped Russian name for
        // the exercise type, then a generic word.
        val type = r.title?.takeIf { it.isNotBlank() } ?: EXERCISE_RU[r.exerciseType] ?: "Тренировка"
        // The duration is truncated to whole minutes; a session of 44 min 50 s reads as 44.
        val minutes = Duration.between(r.startTime, r.endTime).toMinutes()
        return OutgoingFact(
            source = "wearable", category = "rest", title = type,
            detail = listOfNotNull(appName(origin), minutes(minutes)).joinToString(" · "),
            startedAt = millisToIso(r.startTime.toEpochMilli()),
            endedAt = millisToIso(r.endTime.toEpochMilli()),
            confidence = 0.85,
            payload = mapOf("kind" to "exercise", "exerciseType" to r.exerciseType, "origin" to origin),
            id = "exercise_${r.metadata.id}",
        )
    }

    /** Копим разбивку «пакет → устройство». */
    private fun rememberOrigins(records: List<Record>) {
        if (records.isEmpty()) return
        // A missing or unparsable stored value starts from an empty object. The next write then
        // replaces whatever was stored before.
        val o = runCatching { JSONObject(prefs.getString(KEY_ORIGINS, "{}") ?: "{}") }.getOrDefault(JSONObject())
        var changed = false
        for (r in records) {
            val src = r.metadata.dataOrigin.packageName
            // Blank packages and this app's own package are never stored as sources.
            if (src == context.packageName || src.isBlank()) continue
            val dev = r.metadata.device
            // Each new package first gets an empty card, so it is listed even before any device
            // details are known.
            if (!o.has(src)) { o.put(src, JSONObject()); changed = true }
            if (dev != null && (dev.manufacturer != null || dev.model != null)) {
                // Дополняем карточку данными устройства, когда они появились.
                val existing = o.optJSONObject(src)
                // Device details are written only while the card lacks "model". A device that
                // reports a manufacturer but no model is therefore rewritten by every later
                // record.
                if (existing == null || !existing.has("model")) {
                    o.put(
                        src,
                        JSONObject().apply {
                            dev.manufacturer?.let { put("manufacturer", it) }
                            dev.model?.let { put("model", it) }
                            put("type", dev.type)
                        },
                    )
                    changed = true
                }
            }
        }
        // Prefs are written only when something was added or filled in, so a sync that only sees
        // known sources causes no write.
        if (changed) prefs.edit().putString(KEY_ORIGINS, o.toString()).apply()
    }

    /** Реестр известных приложений браслетов и часов с подсказками по подключению к HC. */
    data class KnownApp(val pkg: String, val name: String, val hint: String, val writesHc: Boolean = true)

    /**
     * Returns null for packages outside the name table; fact details then leave the app name out.
     */
    private fun appName(pkg: String): String? = APP_NAMES[pkg]

    /** Установленные на телефоне приложения из реестра KNOWN_APPS. */
    fun installedWearableApps(): List<KnownApp> =
        KNOWN_APPS.filter { runCatching { context.packageManager.getPackageInfo(it.pkg, 0) }.isSuccess }
            .distinctBy { it.name } // Mi Fitness ставится как com.mi.health ИЛИ com.xiaomi.wearable

    /**
     * bandData ignores steps: a source that wrote only steps gives false.
     */
    data class AppHealthStatus(val app: KnownApp, val heartRate: Boolean, val steps: Boolean, val sleep: Boolean) {
        val bandData: Boolean get() = heartRate || sleep
    }

    /**
     * Есть ли от приложения пульс, шаги и сон в Health Connect за последние 30 дней —
     * по одному запросу на тип (pageSize 1).
     */
    suspend fun checkApp(app: KnownApp, now: Long = System.currentTimeMillis()): AppHealthStatus {
        // With an unavailable SDK every flag is false and no query is made.
        if (status() != Status.AVAILABLE) return AppHealthStatus(app, false, false, false)
        val client = HealthConnectClient.getOrCreate(context)
        // The range ends one minute past now so that records stamped slightly in the future are
        // still matched.
        val range = TimeRangeFilter.between(
            Instant.ofEpochMilli(now - 30 * DAY),
            Instant.ofEpochMilli(now + 60_000),
        )
        // Each probe fetches at most one record filtered to the app's package; any error, such as
        // a missing read permission, counts as "no data".
        suspend fun has(kClass: KClass<out Record>): Boolean = try {
            client.readRecords(
                ReadRecordsRequest(kClass, range, dataOriginFilter = setOf(DataOrigin(app.pkg)), pageSize = 1),
            ).records.isNotEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        return AppHealthStatus(app, has(HeartRateRecord::class), has(StepsRecord::class), has(SleepSessionRecord::class))
    }

    /** Все установленные приложения-источники разом + снимок в prefs. */
    suspend fun checkInstalledApps(): List<AppHealthStatus> {
        // Apps are probed one after another with three queries each, so the time taken grows with
        // the number of installed apps.
        val result = installedWearableApps().map { checkApp(it) }
        val now = System.currentTimeMillis()
        val snapshot = JSONArray()
        result.forEach {
            // All entries share one checkedAt value, and the whole array replaces the previous
            // snapshot.
            snapshot.put(
                JSONObject().put("pkg", it.app.pkg).put("name", it.app.name)
                    .put("heartRate", it.heartRate).put("steps", it.steps)
                    .put("sleep", it.sleep).put("checkedAt", now),
            )
        }
        prefs.edit().putString(KEY_APPS, snapshot.toString()).apply()
        return result
    }

    /** Последний сохранённый снимок проверки приложений — null до первой проверки. */
    fun wearableAppsJson(): JSONArray? = prefs.getString(KEY_APPS, null)?.let { runCatching { JSONArray(it) }.getOrNull() }

    /**
     * Intent-ы для разрешений конкретного приложения по порядку: системный Health
     * Connect (API 34+) → экран разрешений в приложении Health Connect → главные настройки HC.
     */
    fun permissionsIntents(pkg: String): List<Intent> = buildList {
        // The platform action exists only from API 34, so it is added only on those versions.
        if (Build.VERSION.SDK_INT >= 34) {
            add(
                Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
                    .putExtra(Intent.EXTRA_PACKAGE_NAME, pkg),
            )
        }
        // This intent is bound to the Health Connect app package and carries the package of the
        // source app.
        add(
            Intent("androidx.health.ACTION_MANAGE_HEALTH_PERMISSIONS")
                .setPackage("com.google.android.apps.healthdata")
                .putExtra(Intent.EXTRA_PACKAGE_NAME, pkg),
        )
        // The last fallback opens the general Health Connect settings and carries no package.
        add(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
    }

    /** Общий вход в настройки HC без привязки к приложению-источнику. */
    fun healthConnectSettingsIntent(): Intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)

    /** Сброс курсоров — перечитать 30-дневное окно заново. */
    fun resetTokens() {
        // Only the tokens are removed, so the next sync takes the first-run path and rereads the
        // full 30 days whatever the stored finish times are.
        val e = prefs.edit()
        types.forEach { e.remove("tok_${it.key}") }
        e.apply()
    }

    /**
     * Formats minutes as hours plus a remainder: 135 gives "2 ч 15 мин", 60 gives "1 ч 0 мин", and
     * 45 gives "45 мин".
     */
    private fun minutes(m: Long): String = buildString {
        var rest = m
        if (m >= 60) {
            append("${m / 60} ч ")
            rest = m % 60
        }
        append("$rest мин")
    }
    /**
     * Rounds to two decimals through Math.round; for example, 72.456 becomes 72.46.
     */
    private fun round2(v: Double) = Math.round(v * 100.0) / 100.0

    /**
     * Bucket and day lengths are in milliseconds, like every time value in this class.
     */
    companion object {
        /**
         * The bucket is 900,000 ms, which every bucket alignment and request duration depends on.
         */
        private const val BUCKET = 15 * 60_000L
        /**
         * A day is 86,400,000 ms, so the backfill offset is 2,592,000,000 ms, which fits easily in
         * a Long.
         */
        private const val DAY = 24 * 3_600_000L

        /** Окно первой выгрузки истории — сколько дней назад перечитать при свежем токене. */
        const val BACKFILL_DAYS = 30L
        /**
         * This key is combined with each type key, giving one finish time per type.
         */
        private const val KEY_LAST_OK = "last_ok_ms"
        /**
         * This entry holds one JSON object mapping each source package to its device card.
         */
        private const val KEY_ORIGINS = "origins"
        /**
         * This entry holds the JSON array written by checkInstalledApps and read by
         * wearableAppsJson.
         */
        private const val KEY_APPS = "wearable_apps"

        /**
         * The registry is ordered, and the order decides which of two entries sharing a name
         * installedWearableApps keeps; writesHc is false for the one entry whose hint says it does
         * not write to Health Connect directly.
         */
        val KNOWN_APPS = listOf(
            KnownApp("com.sec.android.app.shealth", "Samsung Health",
                "Samsung Health → ⋮ → Настройки → Health Connect → разрешите запись пульса, сна, шагов. Затем откройте Samsung Health и потяните главный экран вниз — часы выгрузят данные."),
            KnownApp("com.mi.health", "Mi Fitness",
                "Mi Fitness → Профиль → Сторонние приложения → Health Connect → включите синхронизацию всех данных."),
            KnownApp("com.xiaomi.wearable", "Mi Fitness",
                "Mi Fitness → Профиль → Сторонние приложения → Health Connect → включите синхронизацию всех данных."),
            KnownApp("nodomain.freeyourgadget.gadgetbridge", "Gadgetbridge",
                "Gadgetbridge → Настройки → Health Connect → включите и разрешите запись; там же Developer options → Intent API — тогда retrieve сам обновляет данные с браслета."),
            KnownApp("com.xiaomi.hm.health", "Zepp Life",
                "Zepp Life не пишет в Health Connect напрямую — только в Google Fit. Надёжнее перепривязать браслет к Mi Fitness или Gadgetbridge.",
                writesHc = false),
            KnownApp("com.huami.watch.hmwatchmanager", "Zepp",
                "Zepp → Профиль → Добавить аккаунты → Health Connect."),
            KnownApp("com.google.android.apps.fitness", "Google Fit",
                "Fit → Профиль → ⚙ → «Синхронизация с Health Connect»."),
            KnownApp("com.garmin.android.apps.connectmobile", "Garmin Connect",
                "Garmin Connect → ⋮ → Настройки → Health Connect."),
            KnownApp("com.fitbit.FitbitMobile", "Fitbit",
                "Fitbit → Профиль → Health Connect."),
            KnownApp("com.huawei.health", "Huawei Health",
                "Huawei Health → Я → Обмен данными → Health Connect."),
            KnownApp("com.ouraring.oura", "Oura",
                "Oura → Настройки → Health Connect."),
        )

        /** Читаемые имена приложений-источников по пакету. */
        private val APP_NAMES = mapOf(
            "com.mi.health" to "Mi Fitness",
            "com.xiaomi.wearable" to "Mi Fitness",
            "com.xiaomi.hm.health" to "Zepp Life",
            "com.huami.watch.hmwatchmanager" to "Zepp",
            "nodomain.freeyourgadget.gadgetbridge" to "Gadgetbridge",
            "com.sec.android.app.shealth" to "Samsung Health",
            "com.garmin.android.apps.connectmobile" to "Garmin Connect",
            "com.google.android.apps.fitness" to "Google Fit",
            "com.fitbit.FitbitMobile" to "Fitbit",
            "com.huawei.health" to "Huawei Health",
        )

        // Коды типов упражнений HC → русские названия (самые частые).
        private val EXERCISE_RU: Map<Int, String> = mapOf(
            ExerciseSessionRecord.EXERCISE_TYPE_WALKING to "Ходьба",
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING to "Бег",
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL to "Бег на дорожке",
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING to "Велосипед",
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY to "Велотренажёр",
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL to "Плавание в бассейне",
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER to "Плавание на открытой воде",
            ExerciseSessionRecord.EXERCISE_TYPE_HIKING to "Поход",
            ExerciseSessionRecord.EXERCISE_TYPE_YOGA to "Йога",
            ExerciseSessionRecord.EXERCISE_TYPE_PILATES to "Пилатес",
            ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING to "Силовая тренировка",
            ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING to "Тяжёлая атлетика",
            ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL to "Эллипс",
            ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE to "Гребной тренажёр",
            ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING to "Подъём по лестнице",
            ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING to "Интервальная тренировка",
            ExerciseSessionRecord.EXERCISE_TYPE_DANCING to "Танцы",
            ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING to "Растяжка",
            ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS to "Функциональная тренировка",
            ExerciseSessionRecord.EXERCISE_TYPE_SOCCER to "Футбол",
            ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL to "Баскетбол",
            ExerciseSessionRecord.EXERCISE_TYPE_TENNIS to "Теннис",
            ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON to "Бадминтон",
            ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT to "Тренировка",
        )
    }
}
