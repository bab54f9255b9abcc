package live.retrieve.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.net.InetAddress
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.runBlocking
import live.retrieve.android.data.LogEntity
import live.retrieve.android.stubs.ShadowHealthConnectManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each screen through MainActivity: setup, main, log, wearable and the pair dialog. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RetrieveApp>()
    private val server = MockWebServer()
    /**
     * Synchronized because the dispatcher adds entries from the server's threads while the test
     * thread reads them.
     */
    private val hits = Collections.synchronizedList(mutableListOf<String>())
    private val base get() = "http://127.0.0.1:${server.port}"
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Reading the body here consumes it, so hits holds the only copy of what was sent.
                hits += "${request.method} ${request.path} ${request.body.readUtf8()}"
                return MockResponse().setBody(
                    when (request.path) {
                        "/api/devices/pair/ABCD2345" -> """{"account":"a@b"}"""
                        "/api/devices/pair/claim" -> """{"token":"tok","name":"Pixel","account":"a@b"}"""
                        else -> "{}"
                    },
                )
            }
        }
        // Port 0 takes any free port; base reads it back with the same address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    @After fun stop() {
        scenario?.close()
        server.shutdown()
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    @Test fun setupTokenSkipAndRestart() {
        launch()
        see("Настройка сбора")
        assertFalse(has("✓ готово", "Токен устройства"))
        // The spaces around the token test trimming: the stored token is "tok".
        compose.onNode(hasSetTextAction()).performTextInput("  tok  ")
        click("Сохранить")
        // The check mark must sit beside the device token row, not just anywhere on the screen.
        until("token done") { has("✓ готово", "Токен устройства") }
        assertEquals("tok", settings().apiToken)
        click("Пропустить")
        see("Синхронизировать сейчас")
        assertTrue(settings().setupDone)
        scenario?.close()
        launch()
        see("Синхронизировать сейчас")
        // After a restart with setupDone saved, the setup screen does not appear.
        assertFalse(has("Настройка сбора"))
    }

    @Test fun mainToggleSyncAndPlaceLabel() {
        // Writes a current place key into the preferences the screen reads, so the screen shows
        // that key.
        app.getSharedPreferences("retrieve_place_state", 0).edit().putString("cur_key", "p_1_2").commit()
        runBlocking { app.settings.setApiToken("t") }
        launch(setupDone = true)
        see("Сейчас: p_1_2")
        click("Места (кластеры)")
        until("location off") { !settings().collectLocation }
        // Switching location off sends nothing to the server.
        assertTrue(hits.isEmpty())
        click("Синхронизировать сейчас")
        until("sync request") { hits.any { it.startsWith("POST /api/devices/logs") } }
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("дом")
        click("Сохранить метку")
        see("дом — p_1_2")
        // The confirm request body must carry both the label and the place key.
        until("place confirm") { hits.any { it.startsWith("POST /api/places/confirm") && "дом" in it && "p_1_2" in it } }
    }

    @Test fun logLevelsFilterAndShare() {
        runBlocking {
            // One entry per level with code "L_" plus the level, timestamped an hour ahead and one
            // millisecond apart.
            listOf("debug", "info", "warn", "error").forEachIndexed { i, lvl ->
                app.database.logDao().insert(LogEntity(tMs = System.currentTimeMillis() + 3_600_000L + i, level = lvl, code = "L_$lvl", msg = "m"))
            }
        }
        launch(setupDone = true)
        click("Журнал")
        see("L_error")
        // The default filter shows info and above, so the debug entry is absent.
        assertTrue(has("L_info") && has("L_warn") && !has("L_debug"))
        click("предупр.+")
        until("info hidden") { !has("L_info") }
        assertTrue(has("L_warn") && has("L_error"))
        click("ошибки")
        until("warn hidden") { !has("L_warn") }
        assertTrue(has("L_error"))
        click("Поделиться")
        var chooser: Intent? = null
        until("chooser") {
            // Drains started activities until the chooser turns up, skipping any other intents
            // started before it.
            chooser = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The shared text is in the intent the chooser wraps, with each line holding the
        // upper-case level and then the code.
        @Suppress("DEPRECATION") val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "INFO L_info" in text && "ERROR L_error" in text)
    }

    @Test fun wearableStoresAppsAndGroups() {
        launch(setupDone = true)
        click("Браслет / часы")
        see("Samsung Health")
        click("Mi Fitness")
        // The package is not installed yet, so tapping the app opens its store page.
        assertEquals("market://details?id=com.mi.health", shadowOf(app).nextStartedActivity.dataString)
        click("Сон")
        // Tapping the sleep group switches it off, which leaves exactly that group in wearableOff.
        until("sleep off") { settings().wearableOff == setOf("sleep") }
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.mi.health"; applicationInfo = ApplicationInfo().apply { packageName = "com.mi.health" } },
        )
        val now = Instant.now()
        // One record of each kind, all within the last nine hours, written under the package just
        // installed.
        ShadowHealthConnectManager.write("com.mi.health",
            { HeartRateRecord.Builder(it, now.minusSeconds(60), now, listOf(HeartRateRecord.HeartRateSample(62, now.minusSeconds(60)))).build() },
            { StepsRecord.Builder(it, now.minusSeconds(600), now, 800).build() },
            { SleepSessionRecord.Builder(it, now.minusSeconds(30_000), now.minusSeconds(3_000)).build() })
        click("Проверить ещё раз")
        // All three kinds are reported as found, sleep included even though its group is off.
        see("пульс ✓, шаги ✓, сон ✓")
        // Once one app is installed, only that app is listed.
        assertTrue(has("Mi Fitness") && !has("Samsung Health"))
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see("Синхронизировать сейчас")
    }

    @Test fun pairLinkStoresTokenAndOpensWearable() {
        // A three-character code is rejected, so setup shows without the pair dialog.
        launch("retrieve://pair?code=ABC&server=$base")
        see("Настройка сбора")
        assertFalse(has("Подключить телефон"))
        scenario?.close()
        launch("retrieve://pair?code=ABCD2345&server=$base")
        see("Аккаунт: a@b")
        click("Подключить телефон")
        see("Подключить браслет / часы")
        // The claim stored the server's token and kept the base URL given in the link.
        settings().let { assertEquals("tok" to base, it.apiToken to it.apiBaseUrl) }
        assertTrue(hits.any { it.startsWith("POST /api/devices/pair/claim") && "ABCD2345" in it })
        click("Подключить браслет / часы")
        see("Какие данные отправлять")
        // Once the wearable screen is open, the offer to connect a wearable is gone.
        assertFalse(has("Подключить браслет / часы"))
    }

    private fun launch(link: String? = null, setupDone: Boolean = false) {
        // Settings persist across launches, so the base URL is set each time; this helper only
        // ever sets setupDone to true and never clears it.
        runBlocking { app.settings.setApiBaseUrl(base); if (setupDone) app.settings.setSetupDone(true) }
        val intent = Intent(app, MainActivity::class.java)
        // setAction returns the same intent, so the data is set on the ACTION_VIEW intent.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        scenario = ActivityScenario.launch(intent)
    }

    private fun settings() = runBlocking { app.settings.get() }

    private fun has(text: String, sibling: String? = null) = compose.onAllNodes(
        hasText(text, substring = true).let { m -> sibling?.let { m and hasAnySibling(hasText(it)) } ?: m },
    ).fetchSemanticsNodes().isNotEmpty()

    private fun see(text: String) = until(text) { has(text) }

    /**
     * Polls for up to 10 seconds, and each pass runs the main looper's pending tasks, which
     * Robolectric does not run by itself, then sleeps 20 ms; on timeout it fails with "timed out:
     * " and what.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun click(text: String) {
        // Exact text plus a click action; the first match wins.
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        // Scrolling fails for a node outside a scrollable container, so that error is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
}
