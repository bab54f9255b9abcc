/*
 * Stand-in for Health Connect, the system service of Android 14+ that Robolectric (the phone here)
 * does not publish. It is not part of the app: a Robolectric shadow of
 * android.health.connect.HealthConnectManager, compiled into the test sources and registered for
 * every test and for the start run (robolectric.properties, RobolectricApp). It holds the records
 * that apps wrote to it, each with its data origin, and answers from them the four calls that
 * connect-client makes on SDK 34+: reads, change tokens, change logs and sums grouped by duration.
 */
package live.retrieve.android.stubs

import android.content.Context
import android.health.connect.AggregateRecordsGroupedByDurationResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.RecordsParcel
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.changelog.ChangeLogsRequest
import android.health.connect.changelog.ChangeLogsResponse
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {

    /** Records of the type, origins and time range (by start), a page at a time; the token is an offset. */
    @Implementation
    protected fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // Only filter-based requests are handled: a ReadRecordsRequestUsingIds fails this cast
        // with a ClassCastException, while the platform reads those records by their ids.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val (from, to) = bounds(filters.timeRangeFilter)
        val found = held().filter {
            filters.recordType.isInstance(it) && it.start >= from && it.start < to && it.from(filters.dataOrigins)
        }.sortedBy { it.start }.let { if (filters.isAscending) it else it.reversed() }
        val offset = filters.pageToken.coerceAtLeast(0).toInt()
        val page = found.drop(offset).take(filters.pageSize)
        val next = if (offset + page.size < found.size) (offset + page.size).toLong() else -1L
        executor.execute { callback.onResult(ReadRecordsResponse(page.map { filters.recordType.cast(it) }, next)) }
    }

    /** A token stands for the record types and origins asked for, and the end of the log now. */
    @Implementation
    protected fun getChangeLogToken(
        request: ChangeLogTokenRequest,
        executor: Executor,
        callback: OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException>,
    ) {
        val token = Token(held().size, request.recordTypes.map { it.name }.toSet(), request.dataOriginFilters)
        executor.execute { callback.onResult(ChangeLogTokenResponse(token.toString())) }
    }

    /** What was written after the token's position, of its types and origins; a token it did not give is invalid. */
    @Implementation
    protected fun getChangeLogs(
        request: ChangeLogsRequest,
        executor: Executor,
        callback: OutcomeReceiver<ChangeLogsResponse, HealthConnectException>,
    ) {
        val token = Token.parse(request.token)
        if (token == null) {
            executor.execute { callback.onError(HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "unknown token")) }
            return
        }
        val log = held()
        val matches = { r: Record -> r.javaClass.name in token.types && r.from(token.origins) }
        val page = mutableListOf<Record>()
        var pos = token.pos
        while (pos < log.size && page.size < request.pageSize) log[pos++].let { if (matches(it)) page += it }
        val more = log.drop(pos).any(matches)
        // The deleted-record list is always empty, so deletions never appear in a change log here,
        // unlike the platform, which reports the ids of deleted records.
        val response = ChangeLogsResponse(RecordsParcel(page.map { it.toRecordInternal() }), emptyList(), token.copy(pos = pos).toString(), more)
        executor.execute { callback.onResult(response) }
    }

    /**
     * Sums of steps, calories and distance in consecutive buckets of [duration]; an interval record
     * counts in each bucket by the part of it that falls there. Buckets without records are left out.
     */
    @Implementation
    protected fun <T> aggregateGroupByDuration(
        request: AggregateRecordsRequest<T>,
        duration: Duration,
        executor: Executor,
        callback: OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<T>>, HealthConnectException>,
    ) {
        val (from, to) = bounds(request.timeRangeFilter)
        val log = held()
        val buckets = mutableListOf<AggregateRecordsGroupedByDurationResponse<T>>()
        var start = from
        while (start < to) {
            val end = minOf(start + duration, to)
            val results = HashMap<Int, AggregateResult<*>>()
            for (type in request.aggregationTypes) {
                // Only steps, active and total calories, and distance are summed here. Any other
                // aggregation type is left out of every bucket, while the platform computes it.
                val sum = SUMS[type] ?: continue
                val parts = log.filter { sum.type.isInstance(it) && it.from(request.dataOriginsFilters) && it.start < end && it.end > start }
                if (parts.isEmpty()) continue
                val total = parts.sumOf { r ->
                    val whole = Duration.between(r.start, r.end).toMillis()
                    val inside = Duration.between(maxOf(r.start, start), minOf(r.end, end)).toMillis()
                    sum.value(r) * if (whole > 0) inside.toDouble() / whole else 1.0
                }
                results[type.aggregationTypeIdentifier] =
                    AggregateResult(sum.box(total)).setDataOrigins(parts.map { it.metadata.dataOrigin.packageName }.distinct())
            }
            if (results.isNotEmpty()) buckets += AggregateRecordsGroupedByDurationResponse(start, end, results)
            start = end
        }
        executor.execute { callback.onResult(buckets) }
    }

    private data class Token(val pos: Int, val types: Set<String>, val origins: Set<DataOrigin>) {
        override fun toString() = "$pos;${types.joinToString(",")};${origins.joinToString(",") { it.packageName }}"

        companion object {
            fun parse(s: String): Token? {
                val p = s.split(";")
                val pos = p.firstOrNull()?.toIntOrNull() ?: return null
                if (p.size != 3) return null
                return Token(pos, p[1].split(",").toSet(), p[2].split(",").filter { it.isNotEmpty() }.map(::origin).toSet())
            }
        }
    }

    private class Sum(val type: Class<out Record>, val value: (Record) -> Double, val box: (Double) -> Any)

    companion object {
        /** Every record written, in order: the change log that the tokens point into. */
        private val log = mutableListOf<Record>()

        private val SUMS: Map<AggregationType<*>, Sum> = mapOf(
            StepsRecord.STEPS_COUNT_TOTAL to Sum(StepsRecord::class.java, { (it as StepsRecord).count.toDouble() }, { Math.round(it) }),
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to
                Sum(ActiveCaloriesBurnedRecord::class.java, { (it as ActiveCaloriesBurnedRecord).energy.inCalories }, Energy::fromCalories),
            TotalCaloriesBurnedRecord.ENERGY_TOTAL to
                Sum(TotalCaloriesBurnedRecord::class.java, { (it as TotalCaloriesBurnedRecord).energy.inCalories }, Energy::fromCalories),
            DistanceRecord.DISTANCE_TOTAL to Sum(DistanceRecord::class.java, { (it as DistanceRecord).distance.inMeters }, Length::fromMeters),
        )

        /** Publishes the service, as Android 15 always has it, with nothing written yet. */
        fun install() {
            // The binder is a Robolectric null proxy. Manager calls without an @Implementation
            // here therefore reach methods that do nothing and return null, zero or false, not a
            // working service.
            ShadowServiceManager.addBinderService(
                Context.HEALTHCONNECT_SERVICE,
                IHealthConnectService::class.java,
                ReflectionHelpers.createNullProxy(IHealthConnectService::class.java),
            )
            synchronized(log) { log.clear() }
        }

        /** What an insert by the app [pkg] does: each record gets an id, that origin and the time of writing. */
        fun write(pkg: String, vararg records: (Metadata) -> Record) {
            val written = records.map {
                it(Metadata.Builder().setId(UUID.randomUUID().toString()).setDataOrigin(origin(pkg)).setLastModifiedTime(Instant.now()).build())
            }
            synchronized(log) { log += written }
        }

        private fun held(): List<Record> = synchronized(log) { log.toList() }

        private fun origin(pkg: String) = DataOrigin.Builder().setPackageName(pkg).build()

        /**
         * A LocalTimeRangeFilter fails this cast with a ClassCastException, though the platform
         * accepts one.
         */
        private fun bounds(f: TimeRangeFilter): Pair<Instant, Instant> =
            (f as TimeInstantRangeFilter).let { (it.startTime ?: Instant.EPOCH) to (it.endTime ?: Instant.now()) }

        private val Record.start: Instant get() = if (this is IntervalRecord) startTime else (this as InstantRecord).time
        private val Record.end: Instant get() = if (this is IntervalRecord) endTime else start

        private fun Record.from(origins: Set<DataOrigin>) = origins.isEmpty() || metadata.dataOrigin in origins
    }
}
