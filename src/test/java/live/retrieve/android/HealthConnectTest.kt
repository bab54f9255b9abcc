/*
 * Checks that the health collectors turn records another app wrote to Health Connect into stored
 * samples and a pending sleep fact, and that a later sync reads only new records. It also checks
 * that nothing is read without the runtime permissions or for a group that is switched off. Each
 * test writes records through ShadowHealthConnectManager under the package installed in setUp,
 * calls grantHealth when it needs permissions, runs a collect pass, then compares samples() with
 * sorted "metric=value" strings.
 */
package live.retrieve.android

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_DEEP
import android.health.connect.datatypes.SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_LIGHT
import android.health.connect.datatypes.StepsRecord
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.time.Instant
import kotlinx.coroutines.runBlocking
import live.retrieve.android.data.HealthSampleEntity
import live.retrieve.android.stubs.ShadowHealthConnectManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Wearable data: Mi Fitness records in Health Connect (its stand-in) through the app's collectors. */
@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    private val app = ApplicationProvider.getApplicationContext<RetrieveApp>()
    private val mi = "com.mi.health"

    /** A bucket-aligned hour six hours ago. */
    private val t0 = (System.currentTimeMillis() - 6 * 3_600_000L).let { it - it % 900_000L }
    /**
     * at(min) counts minutes from t0 and is negative for earlier times, so at(-300) is five hours
     * before t0; t0 is rounded down to a multiple of 900,000 ms (15 min), so 10:07:30 becomes
     * 10:00:00.
     */
    private fun at(min: Int) = Instant.ofEpochMilli(t0 + min * 60_000L)

    @Before fun setUp() {
        // The watchdog's own collect pass would race the ones under test.
        WorkManager.getInstance(app).cancelUniqueWork("retrieve_sync_periodic").result.get()
        // Installs the package the records are written under, so the package manager reports it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = mi; applicationInfo = ApplicationInfo().apply { packageName = mi } })
    }

    /**
     * Grants each permission in dataPermissions to the app's own package; without this call a full
     * pass stores nothing, as the second test shows.
     */
    private fun grantHealth() = app.collectors.health.dataPermissions.forEach {
        app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle())
    }

    /**
     * Returns a builder that takes the Metadata supplied at write time; readings sit one minute
     * apart, so heartRate(61, 64, 70) spans at(0) to at(3) with readings at minutes 0, 1 and 2.
     */
    private fun heartRate(vararg bpm: Long) = { m: android.health.connect.datatypes.Metadata ->
        HeartRateRecord.Builder(m, at(0), at(bpm.size), bpm.mapIndexed { i, v -> HeartRateRecord.HeartRateSample(v, at(i)) }).build()
    }

    /**
     * One light and one deep stage of 60 minutes each, from five to three hours before t0; the
     * fact reports them as one hour each, and they are stored as the platform stage-type values 4
     * and 5.
     */
    private val sleep = { m: android.health.connect.datatypes.Metadata ->
        SleepSessionRecord.Builder(m, at(-300), at(-180)).setStages(listOf(
            SleepSessionRecord.Stage(at(-300), at(-240), STAGE_TYPE_SLEEPING_LIGHT),
            SleepSessionRecord.Stage(at(-240), at(-180), STAGE_TYPE_SLEEPING_DEEP),
        )).build()
    }

    /**
     * Sorted so the assertions do not depend on storage order; 100 is more than the six samples
     * any test here stores.
     */
    private fun samples() = runBlocking { app.database.healthSampleDao().oldest(100) }.map { "${it.metric}=${it.value}" }.sorted()

    @Test fun fullCollectStoresSamplesStepsSumAndSleepFactThenOnlyWhatIsNew() {
        ShadowHealthConnectManager.write(mi, heartRate(61, 64, 70), sleep, { m -> StepsRecord.Builder(m, at(0), at(10), 700).build() })
        grantHealth()
        runBlocking { app.collectors.collectPeriodic("test", full = true) }
        assertEquals(
            listOf("heart_rate=61.0", "heart_rate=64.0", "heart_rate=70.0", "sleep_stage=4.0", "sleep_stage=5.0", "steps=700.0"),
            samples(),
        )
        // Exactly one pending fact is expected, built from the single sleep session.
        val fact = runBlocking { app.database.factDao().pending() }.single()
        assertEquals("Сон" to "Mi Fitness · глубокий 1 ч 0 мин, лёгкий 1 ч 0 мин", fact.title to fact.detail)

        ShadowHealthConnectManager.write(mi, heartRate(90))
        val again = mutableListOf<HealthSampleEntity>()
        // Only the record written after the full pass is read; persist gathers its samples instead
        // of storing them, and the returned count is 1.
        val n = runBlocking { app.collectors.health.sync(emptySet(), persist = { s, _ -> again += s }) }
        assertEquals(listOf(Triple("heart_rate", 90.0, mi)), again.map { Triple(it.metric, it.value, it.origin) })
        assertEquals(1, n)
    }

    @Test fun nothingIsReadWithoutPermissionNorFromAGroupSwitchedOff() {
        ShadowHealthConnectManager.write(mi, heartRate(61), sleep)
        // No permissions have been granted yet, so this full pass stores nothing.
        runBlocking { app.collectors.collectPeriodic("denied", full = true) }
        assertEquals(emptyList<String>(), samples())

        grantHealth()
        runBlocking {
            // With heart rate switched off, only the two sleep stage samples are stored.
            app.settings.setWearableOff(setOf("heart_rate"))
            app.collectors.collectPeriodic("no pulse", full = true)
        }
        assertEquals(listOf("sleep_stage=4.0", "sleep_stage=5.0"), samples())
    }
}
