package live.retrieve.android

import androidx.work.Configuration
import androidx.work.WorkManager

/**
 * The app as Robolectric (its host here) runs it. Robolectric starts no manifest content provider,
 * so this does what WorkManager's startup provider does on a phone before the app's onCreate.
 */
class RobolectricApp : RetrieveApp() {
    override fun onCreate() {
        WorkManager.initialize(this, Configuration.Builder().build())
        super.onCreate()
    }
}
