/*
 * Runs the app's upload path end to end under Robolectric against a MockWebServer, whose
 * dispatcher answers from two volatile fields: a status code that fails every request when it is
 * not 200, and the agent-config body. Each test starts with one pending fact queued and with a
 * base URL and token set. It then starts a one-off sync through flushNow, or calls the fact
 * queue's flush directly. Afterwards it checks what the server recorded, along with the database,
 * SyncState and settings. Together the tests cover sending each kind of data once, telling a 401
 * apart from a dead server, and applying agent config only when its version rises.
 */
package live.retrieve.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import live.retrieve.android.data.HealthSampleEntity
import live.retrieve.android.data.LocationPointEntity
import live.retrieve.android.data.LogEntity
import live.retrieve.android.sync.ErrorKind
import live.retrieve.android.sync.OutgoingFact
import live.retrieve.android.sync.SyncScheduler
import live.retrieve.android.sync.SyncState
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sync through SyncScheduler/SyncWorker and FactQueue against MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = ApplicationProvider.getApplicationContext<RetrieveApp>()
    private val now = System.currentTimeMillis()
    /**
     * Volatile because the dispatcher reads code and config on the MockWebServer thread while the
     * test thread changes them.
     */
    @Volatile private var code = 200
    @Volatile private var config = "{}"
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (code != 200) return MockResponse().setResponseCode(code)
                if (request.path!!.startsWith("/api/agent/config")) return MockResponse().setBody(config)
                // Every other path is parsed as JSON, and the id of each entry in its facts array
                // is echoed back under ids; a body without facts gives an empty list. Cloning
                // leaves the recorded body unread, so requests() can still read it later.
                val facts = JSONObject(request.body.clone().readUtf8()).optJSONArray("facts") ?: JSONArray()
                val ids = JSONArray((0 until facts.length()).map { facts.getJSONObject(it).getString("id") })
                return MockResponse().setBody(JSONObject().put("ids", ids).put("accepted", 1).toString())
            }
        }
    }

    @Before fun setUp() = runBlocking {
        // Waits for the periodic unique work to be cancelled, so that only the one-off work
        // started by flushNow sends the requests these tests count.
        WorkManager.getInstance(app).cancelUniqueWork("retrieve_sync_periodic").result.get()
        // server.url("/") ends in a slash, which is trimmed so the stored base URL has none.
        app.settings.setApiBaseUrl(server.url("/").toString().trimEnd('/'))
        app.factQueue.enqueue(listOf(OutgoingFact(source = "test", title = "Дом", startedAt = "2025-01-01T10:00:00", id = "f1")))
        app.settings.setApiToken("t")
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Polls the one-off unique work and idles the main looper each round so queued main-thread
     * work runs. It returns once the work has finished, or is ENQUEUED again after at least one
     * attempt, which is how a retry looks, and fails after 20 seconds.
     */
    private fun flushNow(): WorkInfo {
        SyncScheduler.flushNow(app)
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("retrieve_sync_once").get().single()
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            assertTrue("sync did not finish: $info", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * takeRequest with a zero timeout gives null once nothing is queued, which ends the sequence;
     * each call therefore returns only the requests made since the previous call.
     */
    private fun requests() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }
        .map { it.path!! to it.body.readUtf8() }.toList()

    @Test fun manualSyncSendsEachKindOnceAndMarksIt() = runBlocking {
        val db = app.database
        db.locationPointDao().insertAll(listOf(LocationPointEntity(tMs = now, lat = 55.7, lon = 37.6, acc = 5f, spd = null, brg = null, alt = null, prov = "gps")))
        db.healthSampleDao().upsertAll(listOf(HealthSampleEntity(metric = "steps", tMs = now, value = 42.0, origin = "pkg")))
        val logId = db.logDao().insert(LogEntity(tMs = now, level = "info", code = "T1", msg = "m"))
        // The expected log key is deviceId:rowId:tMs, so device d with row 3 written at 5000 would
        // give d:3:5000.
        val logKey = "${app.settings.get().deviceId}:$logId:$now"

        assertEquals(WorkInfo.State.SUCCEEDED, flushNow().state)
        val sent = requests()
        // The fact batch goes first, then location, health and logs, and the config fetch comes
        // last; since=0 means no config version has been applied yet.
        assertEquals(listOf("/api/facts/batch", "/api/signals/location", "/api/health/samples", "/api/devices/logs", "/api/agent/config?since=0"), sent.map { it.first })
        assertTrue(sent[0].second.contains("\"id\":\"f1\""))
        assertTrue(sent[1].second.contains("\"t\":$now"))
        assertTrue(sent[2].second.contains("\"m\":\"steps\""))
        assertTrue(sent[3].second.contains(logKey))
        db.query("SELECT synced FROM facts WHERE id = ?", arrayOf("f1")).use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        // Location points and health samples are deleted once sent, while facts and logs stay in
        // the database with their sent flag set.
        assertEquals(0, db.locationPointDao().count())
        assertEquals(0, db.healthSampleDao().count())
        assertTrue(db.logDao().recent().single { it.id == logId }.uploaded)

        // A second flush must not resend the fact, location, health or log row that was already
        // sent; only the config fetch may repeat.
        app.factQueue.flush("again")
        val again = requests()
        assertTrue(again.none { it.first in sent.take(3).map { s -> s.first } || logKey in it.second })
    }

    @Test fun rejectedTokenAlertsAndRefusedConnectionRetries() {
        // The permission is granted first because the test expects an alert notification to be
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        code = 401
        // A 401 ends the work as SUCCEEDED, not as a retry, while SyncState records an AUTH error
        // and one consecutive failure.
        assertEquals(WorkInfo.State.SUCCEEDED, flushNow().state)
        val state = SyncState(app)
        assertEquals(ErrorKind.AUTH, state.lastErrorKind)
        assertEquals(1, state.consecutiveFailures)
        val alerts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(alerts.any { it.extras.getString(Notification.EXTRA_TITLE) == "retrieve: токен отклонён" })

        // With the server shut down the connection is refused, so the work goes back to ENQUEUED
        // for a retry, and the failure count continues from 1 to 2 under the NETWORK kind.
        server.shutdown()
        val info = flushNow()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(ErrorKind.NETWORK, state.lastErrorKind)
        assertEquals(2, state.consecutiveFailures)
    }

    @Test fun newerAgentConfigAppliesOlderIsIgnored() = runBlocking {
        // enabled false sets remoteDisabled, and usage and health turn off; location, absent from
        // sources, stays on.
        config = """{"version":5,"enabled":false,"sources":{"usage":false,"health":false}}"""
        assertTrue(app.factQueue.flush("test").ok)
        var s = app.settings.get()
        assertEquals(listOf(false, false, true, true), listOf(s.collectUsage, s.collectHealth, s.collectLocation, s.remoteDisabled))
        assertEquals(5, SyncState(app).configVersion)

        // Version 4 is below the applied 5, so it is ignored entirely: usage stays off and
        // remoteDisabled stays true.
        config = """{"version":4,"enabled":true,"sources":{"usage":true}}"""
        assertTrue(app.factQueue.flush("test").ok)
        s = app.settings.get()
        assertEquals(listOf(false, true), listOf(s.collectUsage, s.remoteDisabled))
        assertEquals(5, SyncState(app).configVersion)
        // After version 5 was applied, the config fetch asks with since=5.
        assertTrue(requests().any { it.first == "/api/agent/config?since=5" })
    }
}
