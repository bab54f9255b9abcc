/*
 * Before RetrieveApp's own onCreate runs, this clears the static state left by the previous test,
 * publishes the empty health store, and initializes WorkManager for the named process. This way
 * the app's startup code runs as it would in a fresh process.
 */
package live.retrieve.android

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import live.retrieve.android.collectors.LocationPlacesCollector
import live.retrieve.android.data.AppDatabase
import live.retrieve.android.log.AppLog
import live.retrieve.android.service.CollectionForegroundService
import live.retrieve.android.stubs.ShadowHealthConnectManager
import live.retrieve.android.ui.PairRequest
import org.robolectric.shadows.ShadowApplication

/**
 * The app as Robolectric (its host here) runs it. Robolectric starts no manifest content provider,
 * so this does what WorkManager's startup provider does on a phone before the app's onCreate (and
 * names the process, which WorkManager checks before it runs work); and
 * each test is a fresh process on a phone, while Robolectric keeps the app's statics between tests,
 * so they are reset here. Android 15 has Health Connect: its stand-in is published, empty.
 */
class RobolectricApp : RetrieveApp() {
    override fun onCreate() {
        resetStatic(AppDatabase::class.java, "instance", null)
        // Clearing both instances lets WorkManager.initialize below run again, since it refuses a
        // second initialization.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { resetStatic(WorkManagerImpl::class.java, it, null) }
        resetStatic(CollectionForegroundService::class.java, "isRunning", false)
        (AppLog::class.java.getDeclaredField("last").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        LocationPlacesCollector.labelCache.clear()
        PairRequest.pending.value = null
        ShadowHealthConnectManager.install()
        ShadowApplication.setProcessName(packageName)
        // The default process name matches the one set on ShadowApplication just above, so
        // WorkManager treats this as its main process and runs work.
        WorkManager.initialize(this, Configuration.Builder().setDefaultProcessName(packageName).build())
        super.onCreate()
    }

    private fun resetStatic(owner: Class<*>, field: String, value: Any?) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
}
