/*
 * Hosts the whole UI in one Compose tree: settings arrive as a flow, and together with local flags
 * they pick exactly one screen, with a pairing dialog drawn over it while a pair request is
 * pending. Pair links from both the launching intent and later intents are parsed into the shared
 * PairRequest.pending state, which the dialog reads and clears on close. On every resume it
 * re-reads settings, restarts the collection service when needed and calls Alerts.clear.
 */
package live.retrieve.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import live.retrieve.android.service.Alerts
import live.retrieve.android.service.CollectionForegroundService
import live.retrieve.android.ui.LogScreen
import live.retrieve.android.ui.MainScreen
import live.retrieve.android.ui.PairDialog
import live.retrieve.android.ui.PairRequest
import live.retrieve.android.ui.SetupScreen
import live.retrieve.android.ui.WearableScreen
import live.retrieve.android.ui.theme.RetrieveTheme

/** Single-activity host. Shows the setup screen until setup is done, then the main, log or wearable screen. */
class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_RESUME_COLLECTION = "resume_collection"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Parsed before setContent, so a link in the launching intent is already pending at first
        // composition.
        handlePairLink(intent)
        val app = application as RetrieveApp

        setContent {
            RetrieveTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The initial null draws nothing until the first settings value is emitted.
                    val settings by app.settings.settingsFlow.collectAsState(initial = null)

                    var showSettings by remember { mutableStateOf(false) }
                    var showLog by remember { mutableStateOf(false) }
                    var showWearable by remember { mutableStateOf(false) }
                    val pairRequest by PairRequest.pending.collectAsState()

                    // Branch order sets priority: wearable beats everything, even unfinished
                    // setup, then setup, then log, else main. For example, setupDone false with
                    // showLog true still shows SetupScreen.
                    when {
                        settings == null -> { /* loading — blank briefly */ }
                        showWearable -> WearableScreen { showWearable = false }
                        // settings is non-null here because the first branch catches null.
                        !settings!!.setupDone || showSettings -> SetupScreen { showSettings = false }
                        showLog -> {
                            // Back returns to the main screen instead of finishing the activity.
                            BackHandler { showLog = false }
                            LogScreen { showLog = false }
                        }
                        else -> MainScreen(
                            onOpenSettings = { showSettings = true },
                            onOpenLog = { showLog = true },
                            onOpenWearable = { showWearable = true },
                        )
                    }

                    // Drawn after the screen so it overlays whichever one is shown; opening the
                    // wearable screen leaves the request pending, and only onClose clears it.
                    pairRequest?.let { req ->
                        PairDialog(
                            req = req,
                            onClose = { PairRequest.pending.value = null },
                            onOpenWearable = {
                                showWearable = true
                            },
                        )
                    }
                }
            }
        }
    }

    /** Pair links can also arrive while the activity is already running. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePairLink(intent)
    }

    private fun handlePairLink(intent: Intent?) {
        // Only a non-null result overwrites pending, so an unrelated intent leaves an existing
        // request in place.
        val request = PairRequest.fromUri(intent?.data)
        if (request != null) PairRequest.pending.value = request
    }

    override fun onResume() {
        super.onResume()
        val app = application as RetrieveApp
        // Restart the collection service if it should be running but isn't.
        lifecycleScope.launch {
            val s = app.settings.get()
            // All four conditions must hold; the isAlive check avoids starting a service that is
            // already running.
            if (s.setupDone && s.fullCollection && s.hasToken && !CollectionForegroundService.isAlive(this@MainActivity))
                CollectionForegroundService.start(this@MainActivity)
            // Runs on every resume, whether or not the service was started.
            Alerts.clear(this@MainActivity)
        }
    }
}
