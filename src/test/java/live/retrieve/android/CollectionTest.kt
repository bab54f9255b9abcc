/*
 * Drives the background-collection parts under Robolectric. Tests set up app state, fire
 * broadcasts and service calls, then wait for the effects by idling the main looper and polling.
 * Effects are checked through the database (pending facts, log rows, location points) or through
 * shadow records of started services, alarms and notifications.
 */
package live.retrieve.android

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity.STILL
import com.google.android.gms.location.DetectedActivity.WALKING
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.retrieve.android.collectors.ActivityTransitionReceiver
import live.retrieve.android.collectors.GadgetbridgeSync
import live.retrieve.android.collectors.LocationPlacesCollector.Companion.DWELL_MS
import live.retrieve.android.collectors.LocationPlacesCollector.Companion.MAX_ACCURACY_M
import live.retrieve.android.collectors.LocationPlacesCollector.Companion.MAX_FIX_AGE_MS
import live.retrieve.android.service.BootReceiver
import live.retrieve.android.service.CollectionForegroundService
import live.retrieve.android.service.TickReceiver
import live.retrieve.android.setup.Perms
import live.retrieve.android.ui.setFullCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Фоновый сбор: служба, тик, загрузка, переходы активности, места и разрешения. */
@RunWith(RobolectricTestRunner::class)
class CollectionTest {
    private val app = ApplicationProvider.getApplicationContext<RetrieveApp>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val service = CollectionForegroundService::class.java

    /**
     * Puts the app in a finished-setup state with notifications allowed and a non-blank API token,
     * as the start tests need.
     */
    private fun ready() = runBlocking {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        app.settings.setSetupDone(true)
        app.settings.setApiToken("t")
    }

    /**
     * Reads the start-immediately flag from a started-service intent; a missing extra counts as
     * false.
     */
    private val Intent.immediate get() = getBooleanExtra("start_immediate", false)

    /**
     * Polls up to 200 times about 25 ms apart, idling the main looper before each try. That gives
     * roughly five seconds before failing. The first non-null value is returned.
     */
    private fun <T : Any> until(get: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("не дождались")
    }

    @Test fun fullCollectionToggleStartsForegroundServiceAndUserStopHoldsAgainstTick() {
        ready()
        runBlocking { setFullCollection(app, true, app) }
        val intent = shadowOf(app).nextStartedService
        assertEquals(service.name, intent.component!!.className)
        // Robolectric does not run a started service by itself. The service is therefore built
        // from the captured intent and sent a start command, which posts the foreground
        // notification and schedules the single tick alarm.
        val controller = Robolectric.buildService(service, intent).create().startCommand(0, 1)
        assertEquals(RetrieveApp.CHANNEL_COLLECTION, shadowOf(controller.get()).lastForegroundNotification.channelId)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarms.scheduledAlarms.size)

        runBlocking { setFullCollection(app, false, app) }
        assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
        controller.destroy()
        // Destroying the service cancels the tick alarm. The tick sent afterwards must not start
        // the service with an action or the immediate flag, so a user stop holds.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        TickReceiver().onReceive(app, Intent(app, TickReceiver::class.java))
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.action != null || it.immediate })
        assertTrue(notifications.none { it.channelId == RetrieveApp.CHANNEL_ALERTS })
    }

    @Test fun walkingEnterThenExitQueuesOneFactLoneExitAndStillNone() {
        // One minute in nanoseconds, the unit of the event times. Traced through: the lone walking
        // exit at 1 and the still pair from 2 to 27 give nothing, while walking from 28 to 53
        // gives one 25-minute fact.
        val min = 60_000_000_000L
        val events = listOf(
            ActivityTransitionEvent(WALKING, ACTIVITY_TRANSITION_EXIT, min),
            ActivityTransitionEvent(STILL, ACTIVITY_TRANSITION_ENTER, 2 * min),
            ActivityTransitionEvent(STILL, ACTIVITY_TRANSITION_EXIT, 27 * min),
            ActivityTransitionEvent(WALKING, ACTIVITY_TRANSITION_ENTER, 28 * min),
            ActivityTransitionEvent(WALKING, ACTIVITY_TRANSITION_EXIT, 53 * min),
        )
        val intent = Intent(app, ActivityTransitionReceiver::class.java)
        // Serialized into the intent extra so the receiver can read it back as an
        // ActivityTransitionResult.
        SafeParcelableSerializer.serializeToIntentExtra(
            ActivityTransitionResult(events), intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT",
        )
        app.sendBroadcast(intent)
        val facts = until { runBlocking { app.database.factDao().pending() }.ifEmpty { null } }
        assertEquals(listOf("Ходьба"), facts.map { it.title })
        assertEquals("распознавание активности, 25 мин", facts[0].detail)
    }

    @Test fun locationBatchesGiveStayCommuteAndNewStayDirtyFixesNothing() {
        val fgs = Robolectric.buildService(service).create().get()
        val start = System.currentTimeMillis() - 8 * 60_000L
        fun fix(atMs: Long, lat: Double, acc: Float = 20f) = Location("fused").apply {
            latitude = lat; longitude = 37.6173; accuracy = acc; time = atMs
        }
        // Returns the categories of all pending facts, so each result also includes facts from
        // earlier batches.
        fun batch(vararg fixes: Location): List<String> = runBlocking {
            fgs.onBatch(fixes.toList())
            app.database.factDao().pending().mapNotNull { it.category }.sorted()
        }
        val stale = fix(System.currentTimeMillis() - MAX_FIX_AGE_MS - 60_000L, 55.75)
        // A fix older than the age limit and one just past the accuracy limit yield no fact.
        assertEquals(emptyList<String>(), batch(stale, fix(start - 60_000L, 55.75, MAX_ACCURACY_M + 1)))
        // Two fixes a minute apart at the same spot give one stay with category "other".
        assertEquals(listOf("other"), batch(fix(start, 55.75), fix(start + 60_000L, 55.75)))
        val moved = start + 3 * 60_000L
        // A 0.01-degree latitude shift (about 1.1 km), three minutes later and held for DWELL_MS,
        // adds a commute and a new stay. The list therefore grows from one entry to three.
        assertEquals(listOf("commute", "other", "other"), batch(fix(moved, 55.76), fix(moved + DWELL_MS, 55.76)))
        // All six fixes are counted as points, the two rejected ones included.
        assertEquals(6, runBlocking { app.database.locationPointDao().count() })
    }

    @Test fun collectPeriodicSkipsEverythingWhileRemoteDisabled() {
        runBlocking {
            // The "off" pass runs while remote collection is disabled and must leave no COLLECT
            // row. The "on" pass afterwards logs zero places and zero health items.
            app.settings.setRemoteDisabled(true)
            app.collectors.collectPeriodic("off", full = true)
            app.settings.setRemoteDisabled(false)
            app.collectors.collectPeriodic("on", full = false)
        }
        val lines = { runBlocking { app.database.logDao().recent() }.filter { it.code == "COLLECT" }.map { it.msg } }
        assertEquals("on: места — 0, здоровье — 0", until { lines().firstOrNull { it.startsWith("on:") } })
        assertTrue(lines().none { it.startsWith("off:") })
    }

    @Test fun fullCollectAsksGadgetbridgeAndHearsItsAnswer() {
        val gb = GadgetbridgeSync.PACKAGES[0]
        // Installs the first listed package so the sync finds it. The receiver below answers every
        // sync request with the finish action.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = gb; applicationInfo = ApplicationInfo().apply { packageName = gb } })
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) = c.sendBroadcast(Intent(GadgetbridgeSync.ACTION_FINISH))
        }, IntentFilter(GadgetbridgeSync.ACTION_SYNC), Context.RECEIVER_EXPORTED)
        // Launched in the app scope rather than blocked on, because the answer arrives by a
        // broadcast that is delivered while until idles the main looper.
        app.appScope.launch { app.collectors.collectPeriodic("gb", full = true) }
        // The watchdog's pass (SyncWorker at start) may be the one that asks; either way the app hears it.
        assertEquals(true, until { app.collectors.gadgetbridge.lastAnswered })
    }

    @Test fun bootRestartsCollectionOrPostsStoppedAlertWhenAndroidRefuses() {
        ready()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(service.name, until { shadowOf(app).nextStartedService?.takeIf { it.immediate } }.component!!.className)

        // Every foreground start through this wrapper throws, which sends BootReceiver down its
        // refused path.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName? =
                throw ForegroundServiceStartNotAllowedException("фон")
        }
        // Called directly rather than through a broadcast, so a PendingResult is set by hand.
        BootReceiver().apply { pendingResult = BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0) }
            .onReceive(refusing, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alert = until { notifications.firstOrNull { "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}".startsWith("После перезагрузки") } }
        assertEquals("retrieve: сбор остановлен", alert.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun permsAnswerFromGrantedState() {
        val all = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACTIVITY_RECOGNITION, POST_NOTIFICATIONS)
        val state = { listOf(Perms.location(app), Perms.preciseLocation(app), Perms.activity(app), Perms.notifications(app)) }
        // Coarse location alone makes location() true but leaves preciseLocation() false; each
        // check needs its own permission.
        shadowOf(app).denyPermissions(*all)
        assertEquals(listOf(false, false, false, false), state())
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals(listOf(true, false, false, false), state())
        shadowOf(app).grantPermissions(*all)
        assertEquals(listOf(true, true, true, true), state())
    }
}
