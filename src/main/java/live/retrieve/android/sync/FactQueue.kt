package live.retrieve.android.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.retrieve.android.RetrieveApp
import live.retrieve.android.data.FactDao
import live.retrieve.android.data.FactEntity
import live.retrieve.android.data.HealthSampleDao
import live.retrieve.android.data.LocationPointDao
import live.retrieve.android.data.LogDao
import live.retrieve.android.data.SettingsRepository
import live.retrieve.android.log.AppLog
import live.retrieve.android.service.Alerts
import org.json.JSONObject

/**
 * Очередь отправки: факты хранятся в базе до подтверждения сервером,
 * точки, замеры и журнал досылаются при каждом flush.
 */
class FactQueue(
    private val app: RetrieveApp,
    private val factDao: FactDao,
    private val pointDao: LocationPointDao,
    private val api: ApiClient,
    private val settings: SettingsRepository,
    private val logDao: LogDao,
    private val healthDao: HealthSampleDao,
) {
    /** One flush at a time, so two runs never send the same rows twice. */
    private val flushLock = Mutex()

    /**
     * Stores the facts, then with a token sends the same facts at once. A stored id is kept
     * (IGNORE), so a re-sent fact with a later end reaches the server only through this send.
     */
    suspend fun enqueue(facts: List<OutgoingFact>) {
        if (facts.isEmpty()) return
        val rows = facts.map { it.toEntity() }
        factDao.insertAll(rows)
        if (!settings.get().hasToken) return
        val r = api.postBatch(facts.zip(rows) { f, row -> f.copy(id = row.id) })
        markSent(rows.map { it.id }, r)
    }

    /** Sends everything pending; the result of the first failing step, or ok with a summary. */
    suspend fun flush(reason: String): ApiClient.SyncResult = flushLock.withLock {
        val state = SyncState(app)
        state.attempt()
        val client = clientInfo()

        var facts = 0
        while (true) {
            val batch = factDao.pending(BATCH)
            if (batch.isEmpty()) break
            val r = api.postBatch(batch.map { it.toOutgoing() }, client)
            val synced = markSent(batch.map { it.id }, r)
            if (!r.ok) return@withLock fail(state, reason, r)
            facts += synced
            // Rows the server refused stay pending; stop when a full batch brings no progress.
            if (synced == 0 || batch.size < BATCH) break
        }

        val (points, pointsFailed) = drain(BATCH, { pointDao.oldest(it) }, { api.postLocation(it, client) }) { b ->
            pointDao.delete(b.map { it.id })
        }
        pointsFailed?.let { return@withLock fail(state, reason, it) }
        val origins = app.collectors.health.originsJson()
        val (samples, samplesFailed) = drain(BATCH, { healthDao.oldest(it) }, { api.postHealth(it, origins, client) }) { b ->
            healthDao.delete(b.map { it.id })
        }
        samplesFailed?.let { return@withLock fail(state, reason, it) }
        val (logs, logsFailed) = drain(LOG_BATCH, { logDao.pendingUpload(it) }, { api.postLogs(it) }) { b ->
            logDao.markUploaded(b.map { it.id })
        }
        logsFailed?.let { return@withLock fail(state, reason, it) }

        val now = System.currentTimeMillis()
        val summary = "факты $facts, точки $points, замеры $samples, журнал $logs"
        state.success(summary)
        settings.setLastSync(now, summary)
        AppLog.i("SYNC_OK", "$reason: $summary")

        val before = now - RETENTION_MS
        factDao.pruneSynced(before)
        pointDao.pruneOlderThan(before)
        healthDao.pruneOlderThan(before)
        logDao.pruneOlderThan(before)

        applyAgentConfig(state)
        ApiClient.SyncResult(true, summary, accepted = facts)
    }

    /**
     * Sends rows a batch at a time until none are left; each sent batch is then [done] with.
     * Returns how many rows went, and the failed result that stopped it, if any.
     */
    private suspend fun <T> drain(
        limit: Int,
        next: suspend (Int) -> List<T>,
        send: suspend (List<T>) -> ApiClient.SyncResult,
        done: suspend (List<T>) -> Unit,
    ): Pair<Int, ApiClient.SyncResult?> {
        var sent = 0
        while (true) {
            val batch = next(limit)
            if (batch.isEmpty()) break
            val r = send(batch)
            if (!r.ok) return sent to r
            done(batch)
            sent += batch.size
            if (batch.size < limit) break
        }
        return sent to null
    }

    /** Marks confirmed ids synced and the rest errored; returns how many were confirmed. */
    private suspend fun markSent(ids: List<String>, r: ApiClient.SyncResult): Int {
        if (!r.ok) {
            factDao.markError(ids, r.message)
            return 0
        }
        val confirmed = ids.filter { it in r.ids }
        if (confirmed.isNotEmpty()) factDao.markSynced(confirmed)
        val rest = ids - confirmed.toSet()
        if (rest.isNotEmpty()) factDao.markError(rest, "не принят сервером")
        return confirmed.size
    }

    private suspend fun fail(state: SyncState, reason: String, r: ApiClient.SyncResult): ApiClient.SyncResult {
        val kind = r.kind ?: ErrorKind.CLIENT
        state.failure(kind, r.message)
        settings.setLastSync(System.currentTimeMillis(), "ошибка: ${r.message}")
        AppLog.w("SYNC_FAILED", "$reason: ${kind.name} ${r.message}")
        if (kind == ErrorKind.AUTH) Alerts.authFailed(app, r.message)
        return r
    }

    /** Asks for the agent config and applies it only when its version is newer than the applied one. */
    private suspend fun applyAgentConfig(state: SyncState) {
        val cfg = api.agentConfig(since = state.configVersion) ?: return
        val version = cfg.optInt("version", 0)
        if (version <= state.configVersion) return
        cfg.optJSONObject("sources")?.let { src ->
            TOGGLES.filter { src.has(it) }.forEach { settings.setToggle(it, src.optBoolean(it)) }
        }
        if (cfg.has("enabled")) settings.setRemoteDisabled(!cfg.optBoolean("enabled", true))
        state.configVersion = version
    }

    /** The optional `client` object: app version plus the diagnostic snapshots that have values. */
    private suspend fun clientInfo(): JSONObject {
        val health = app.collectors.health
        return JSONObject().apply {
            put("version", VERSION_NAME)
            put("versionCode", VERSION_CODE)
            health.permissionSnapshot().takeIf { it.isNotEmpty() }?.let { put("permissions", JSONObject(it)) }
            health.wearableAppsJson()?.let { put("wearableApps", it) }
        }
    }

    private fun OutgoingFact.toEntity() = FactEntity(
        id = id ?: StableId.of("fact", source, category ?: "", title, startedAt),
        source = source,
        category = category,
        title = title,
        detail = detail,
        startedAt = startedAt,
        endedAt = endedAt,
        confidence = confidence,
        payloadJson = payload?.let { JSONObject(OutgoingFact.sanitizePayload(it)).toString() },
    )

    @Suppress("UNCHECKED_CAST")
    private fun FactEntity.toOutgoing() = OutgoingFact(
        source = source,
        category = category,
        title = title,
        detail = detail,
        startedAt = startedAt,
        endedAt = endedAt,
        confidence = confidence,
        payload = payloadJson?.let { plain(JSONObject(it)) as Map<String, Any?> },
        id = id,
    )

    /** Nested JSON objects become maps and JSON null becomes null; other values stay as parsed. */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.opt(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private companion object {
        const val BATCH = 100
        const val LOG_BATCH = 200
        /** Synced rows older than this are pruned. */
        const val RETENTION_MS = 14 * 24 * 3_600_000L
        const val VERSION_NAME = "0.3.283.0535"
        const val VERSION_CODE = 407855
        val TOGGLES = listOf("usage", "location", "activity", "ambient", "health")
    }
}
