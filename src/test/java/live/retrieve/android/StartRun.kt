/*
 * Runs the whole app once as a scripted user session, driven by the system properties start.link,
 * start.actions, start.server, start.apk and start.out. It launches MainActivity and confirms a
 * pair link when one is given. With "collect" it finishes setup, turns on background collection,
 * starts the requested services, fires the tick alarm, and feeds made-up location, activity and
 * health input; with "update" it walks the update flow. Each step goes through note to stdout and
 * into the log written to run.txt, and shot saves PNG screenshots in the same directory.
 */
package live.retrieve.android

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.SleepSessionRecord.StageType.STAGE_TYPE_AWAKE
import android.health.connect.datatypes.SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_DEEP
import android.health.connect.datatypes.SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_LIGHT
import android.health.connect.datatypes.SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_REM
import android.health.connect.datatypes.StepsRecord
import android.location.Location
import android.net.Uri
import android.os.Process
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import live.retrieve.android.collectors.ActivityTransitionReceiver
import live.retrieve.android.collectors.GadgetbridgeSync
import live.retrieve.android.service.CollectionForegroundService
import live.retrieve.android.stubs.ShadowHealthConnectManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The README's start command (start.sh) runs this: the app under Robolectric against the server
 * stand-in, as a user would: an optional pair link confirmed in the dialog, with `collect` setup
 * finished and full collection switched on, then one tick. Robolectric starts no service and fires
 * no alarm by itself, so this does what Android would. Screenshots and run.txt go to start.out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
class StartRun {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RetrieveApp>()
    /**
     * The output directory comes from start.out, else target/start, and is created if it is
     * missing.
     */
    private val out = File(System.getProperty("start.out") ?: "target/start").apply { mkdirs() }
    private val log = StringBuilder()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Only update() sets this, so settle collects status lines only during the update flow.
     */
    private var watchStatus = false
    /**
     * Insertion-ordered, so each status line is noted once and last() is the most recent new line.
     */
    private val statuses = mutableSetOf<String>()
    /**
     * Matches the opening words of the update flow's status messages.
     */
    private val statusLine = Regex("^(Проверка|Доступна|У вас|Не удалось|Разрешите|Загрузка…|Загружено|Ошибка|Контрольная|Файл|Чужой|В архиве|Подпись)")

    @Test fun run() {
        ShadowLog.stream = System.out
        val link = System.getProperty("start.link").orEmpty()
        val actions = System.getProperty("start.actions").orEmpty()
        val collect = "collect" in actions
        // Without start.server, the default local URL is used.
        runBlocking { app.settings.setApiBaseUrl(System.getProperty("start.server") ?: "http://127.0.0.1:8787") }
        val intent = Intent(app, MainActivity::class.java)
        if (link.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        scenario = ActivityScenario.launch(intent)
        settle(3_000)
        shot("start")
        if (link.isNotEmpty()) {
            click("Подключить телефон")
            settle(5_000)
            shot("paired")
            note("token stored: ${runBlocking { app.settings.get().hasToken }}")
            click("Закрыть")
        }
        if (collect) {
            click("Пропустить")
            settle(2_000)
            // If full collection is off, one click turns it on; if it is already on, it is turned
            // off and on again. Either way it ends on, after a switch-on in this run.
            if (!runBlocking { app.settings.get().fullCollection }) click("Фоновый сбор (постоянное уведомление)")
            else { click("Фоновый сбор (постоянное уведомление)"); settle(1_000); click("Фоновый сбор (постоянное уведомление)") }
            settle(2_000)
            // Robolectric only records the start the switch asked for; this runs it.
            runService()
            feedMadeUpInput()
            standInForGadgetbridge()
            miFitnessWroteToHealthConnect()
            val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            note("foreground notification: ${nm.allNotifications.joinToString { it.channelId + " / " + it.extras.getString("android.text") }}")
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
            // The interval is in milliseconds, so 900,000 would print as 15.
            note("tick alarm every ${alarm?.interval?.div(60_000)} min")
            // Sends the alarm's PendingIntent as the alarm firing would; the non-null assertions
            // end the run if no alarm was scheduled.
            alarm!!.operation!!.send()
            settle(1_000)
            // The service start that the tick requested is run the same way as the first.
            runService()
            settle(8_000)
            // Only health ("HC_") and collect log entries, in time order.
            runBlocking { app.database.logDao().recent() }.filter { it.code.startsWith("HC_") || it.code == "COLLECT" }
                .sortedBy { it.tMs }.forEach { note("log ${it.code}: ${it.msg}") }
            shot("collecting")
            click("Браслет / часы")
            settle(3_000)
            shot("wearable")
            click("← Назад")
            settle(1_000)
        }
        if ("update" in actions) update(System.getProperty("start.apk")!!)
        note("Gadgetbridge answered: ${app.collectors.gadgetbridge.lastAnswered}")
        // Prints the last sync summary, or the error label when there is none.
        note("sync: ${live.retrieve.android.sync.SyncState(app).let { it.lastSummary ?: it.errorLabel() }}")
        // Written only at the end, so a run that fails earlier leaves no run.txt.
        File(out, "run.txt").writeText(log.toString())
    }

    /**
     * No fixes or transitions arrive here: a walk of 25 minutes through the transition receiver,
     * and a stay, a move and a new stay through the service's location path.
     */
    private fun feedMadeUpInput() {
        val nowNs = android.os.SystemClock.elapsedRealtimeNanos()
        // Walking entered 25 minutes ago and exited now: 25 × 60,000,000,000 ns, in the
        // elapsed-realtime clock the events use.
        val walk = ActivityTransitionResult(listOf(
            ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, nowNs - 25 * 60_000_000_000L),
            ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT, nowNs),
        ))
        val intent = Intent(app, ActivityTransitionReceiver::class.java)
        // Puts the result under the extra key that ActivityTransitionResult reads from an intent,
        // so the receiver decodes it as it would a real one.
        SafeParcelableSerializer.serializeToIntentExtra(walk, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        app.sendBroadcast(intent)
        val now = System.currentTimeMillis()
        fun fix(lat: Double, lon: Double, ago: Long) = Location("fused").apply { latitude = lat; longitude = lon; time = now - ago; accuracy = 20f }
        // Built without create; onBatch is called on it directly.
        val service = Robolectric.buildService(CollectionForegroundService::class.java).get()
        // Two fixes at one point 9 and 8 minutes ago, then two about 11 m apart, 5 and 1 minute
        // ago, near a point 0.0142° north and 0.0327° east, roughly 2.6 km away.
        runBlocking { service.onBatch(listOf(fix(55.7558, 37.6173, 9 * 60_000), fix(55.7558, 37.6173, 8 * 60_000), fix(55.7700, 37.6500, 5 * 60_000), fix(55.7701, 37.6501, 60_000))) }
        note("fed: a walk (transition receiver) and 4 fixes (service location path)")
    }

    /** Gadgetbridge, another app, stands in as an installed package whose receiver answers its sync request. */
    private fun standInForGadgetbridge() {
        // The first entry of GadgetbridgeSync.PACKAGES, installed so the package counts as
        // present.
        val pkg = GadgetbridgeSync.PACKAGES[0]
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        // Answers each sync broadcast with the finish broadcast; the receiver is registered as
        // exported so the app's broadcast reaches it.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                note("Gadgetbridge stand-in: sync requested, answering")
                c.sendBroadcast(Intent(GadgetbridgeSync.ACTION_FINISH))
            }
        }, IntentFilter(GadgetbridgeSync.ACTION_SYNC), Context.RECEIVER_EXPORTED)
    }

    /**
     * Mi Fitness, another app, wrote a bracelet's pulse, a night's sleep and steps to Health Connect
     * (its stand-in), and the user granted the app's health permissions on Health Connect's screen.
     */
    private fun miFitnessWroteToHealthConnect() {
        val pkg = "com.mi.health"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        val now = Instant.now()
        // ago(m) is m minutes before now.
        fun ago(min: Long) = now.minus(Duration.ofMinutes(min))
        fun stage(from: Long, to: Long, type: Int) = SleepSessionRecord.Stage(ago(from), ago(to), type)
        // Light 2 h, deep 1.5 h, REM 1.5 h, 10 min awake, then light 2 h 50 min: from 600 to 120
        // minutes ago, filling the 8-hour session.
        val stages = listOf(
            stage(600, 480, STAGE_TYPE_SLEEPING_LIGHT), stage(480, 390, STAGE_TYPE_SLEEPING_DEEP), stage(390, 300, STAGE_TYPE_SLEEPING_REM),
            stage(300, 290, STAGE_TYPE_AWAKE), stage(290, 120, STAGE_TYPE_SLEEPING_LIGHT),
        )
        ShadowHealthConnectManager.write(pkg,
            { HeartRateRecord.Builder(it, ago(40), ago(30), listOf(72L, 75L, 81L, 78L).mapIndexed { i, bpm -> HeartRateRecord.HeartRateSample(bpm, ago(40 - 3L * i)) }).build() },
            { SleepSessionRecord.Builder(it, ago(600), ago(120)).setStages(stages).build() },
            { StepsRecord.Builder(it, ago(50), ago(20), 2_400).build() },
        )
        // Grants each of dataPermissions, as the permission screen would.
        app.collectors.health.dataPermissions.forEach { app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle()) }
        note("fed: Mi Fitness wrote 4 pulse readings, a sleep session of 5 stages and 2400 steps to Health Connect; health permissions granted")
    }

    /**
     * The main screen's update: check, "Обновить сейчас", installs allowed in the settings screen it
     * opens, "Обновить сейчас" again. Robolectric's package manager reads no APK signatures, so the
     * host registers what the phone would read of the served APK (its manifest) for the download path.
     */
    private fun update(apk: String) {
        // The update button is on the main screen, so setup is skipped first if it is not
        // finished.
        if (!runBlocking { app.settings.get().setupDone }) click("Пропустить")
        settle(1_000)
        watchStatus = true
        val pm = app.packageManager
        // Registers what the package manager reads from the given APK under the path the download
        // is saved to.
        shadowOf(pm).setPackageArchiveInfo(File(app.cacheDir, "updates/retrieve-update.apk").absolutePath, pm.getPackageArchiveInfo(apk, 0))
        click("Проверить обновления")
        settle(2_000)
        click("Обновить сейчас")
        settle(1_000)
        // With installs from the app not yet allowed, the first tap opens a screen, and its action
        // and data are noted.
        note("opened: ${shadowOf(app).nextStartedActivity?.let { "${it.action} ${it.dataString}" }}")
        // Now that installs are allowed, the second tap downloads the archive and starts the
        // installer.
        shadowOf(pm).setCanRequestPackageInstalls(true)
        note("installs from the app allowed")
        click("Обновить сейчас")
        settle(3_000)
        // Scrolls the newest status line into view for the screenshot; runCatching also covers the
        // case where no status was seen and last() throws.
        runCatching { compose.onAllNodes(hasText(statuses.last())).onFirst().performScrollTo() }
        shot("update")
        // Drains started activities and keeps the last one, which is the installer if it started.
        val installer = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()
        note("installer intent: ${installer?.action} ${installer?.dataString} type=${installer?.type}")
    }

    /** Android's part: the services the app asked to start get their start command. */
    private fun runService() {
        // Drains every recorded service start; starts of other services are dropped.
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            if (started.component?.className != CollectionForegroundService::class.java.name) continue
            note("service start: ${started.action ?: "start"}")
            // Creates the service with the recorded intent, then sends its start command with
            // flags 0 and start id 1.
            Robolectric.buildService(CollectionForegroundService::class.java, started).create().startCommand(0, 1)
        }
    }

    private fun click(text: String) {
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        // Scrolling fails for a node outside a scrollable container, so that error is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        note("clicked «$text»")
    }

    private fun settle(ms: Long) {
        // Runs for ms of wall time whether or not the UI is idle, waiting for Compose to go idle
        // on each 50 ms pass.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            compose.waitForIdle()
            // Reads every node's text, and each new line matching statusLine is added to statuses
            // and noted.
            if (watchStatus) compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
                .filter { statusLine.containsMatchIn(it) && statuses.add(it) }.forEach { note("update status: $it") }
            Thread.sleep(50)
        }
    }

    private fun shot(name: String) {
        scenario.onActivity { a ->
            val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val v = (dialog?.window ?: a.window).decorView
            // The bitmap takes the decor view's size; the w360dp-h1400dp qualifier gives a tall
            // screen so long screens fit in one shot.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val f = File(out, "$name.png")
            // PNG is lossless, so the quality of 100 has no effect.
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            note("screenshot: ${f.absolutePath}")
        }
    }

    /**
     * Every note goes both to the buffer written to run.txt and to stdout.
     */
    private fun note(s: String) { log.appendLine(s); println(s) }
}
