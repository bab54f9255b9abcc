/*
 * Shows a pairing dialog that links this phone to a server account using a one-time code. On open
 * it previews the code, then shows the server and account for confirmation. On confirm it claims a
 * token for the phone. One `phase` string drives both the body and the buttons: loading leads to
 * confirm or error, and confirm leads through working to done or error. After a successful claim
 * it saves the server URL and token, resets some sync and health state, may start the collection
 * service, and asks for an immediate sync.
 */
package live.retrieve.android.ui

import android.content.Context
import android.os.Build
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import live.retrieve.android.RetrieveApp
import live.retrieve.android.log.AppLog
import live.retrieve.android.service.CollectionForegroundService
import live.retrieve.android.sync.SyncScheduler
import live.retrieve.android.sync.SyncState

/**
 * Gives null when the global setting is missing or blank, or when reading it throws. In that case
 * the claim is sent without a device name.
 */
private fun deviceName(context: Context): String? =
    runCatching {
        Settings.Global.getString(context.contentResolver, "device_name")?.takeIf { it.isNotBlank() }
    }.getOrNull()

@Composable
fun PairDialog(req: PairRequest, onClose: () -> Unit, onOpenWearable: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as RetrieveApp
    val scope = rememberCoroutineScope()

    // All three states are keyed on `req`, so a new request starts again from "loading". Any phase
    // not matched below, including "error", shows the error text.
    var phase by remember(req) { mutableStateOf("loading") }   // loading | confirm | working | done | error
    var account by remember(req) { mutableStateOf<String?>(null) }
    var message by remember(req) { mutableStateOf("") }

    // Runs once per `req` and restarts if `req` changes. Until it finishes, the dialog shows only
    // a spinner.
    LaunchedEffect(req) {
        val preview = app.apiClient.previewPair(req.server, req.code)
        if (preview.ok) {
            account = preview.account
            phase = "confirm"
        } else {
            message = preview.message
            phase = "error"
        }
    }

    // Setting "working" before the launch shows the spinner, hides every button and blocks
    // dismissal, so confirm cannot be pressed twice.
    fun confirm() {
        phase = "working"
        scope.launch {
            val r = app.apiClient.claimPair(req.server, req.code, deviceName(context), Build.MODEL)
            // A reply marked ok but with no token is handled as a failure, with the server's
            // message shown.
            if (!r.ok || r.token == null) {
                message = r.message
                phase = "error"
                return@launch
            }
            // The URL and token are stored before the sync is triggered below. The config version
            // and health tokens are then reset.
            app.settings.setApiBaseUrl(req.server)
            app.settings.setApiToken(r.token)
            SyncState(context).configVersion = 0
            app.collectors.health.resetTokens()
            AppLog.i(
                "PAIRED",
                "телефон подключён к аккаунту ${r.account ?: "?"} на ${req.host} как «${r.name ?: "?"}»",
            )
            // Settings are re-read after these writes. The foreground service starts only when
            // setup is done and full collection is enabled.
            val refreshed = app.settings.get()
            if (refreshed.setupDone && refreshed.fullCollection) CollectionForegroundService.start(context)
            SyncScheduler.flushNow(context)
            // Keeps the previewed account if the claim reply has none. `message` now holds the
            // phone's name for the done text, or stays empty.
            account = r.account ?: account
            message = r.name ?: ""
            phase = "done"
        }
    }

    // Outside taps and back presses are ignored while a claim is running. Closing the dialog would
    // cancel its coroutine scope.
    AlertDialog(
        onDismissRequest = { if (phase != "working") onClose() },
        title = { Text(if (phase == "done") "Телефон подключён" else "Подключить телефон") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Loading and working both show a spinner. The done text reads the phone's name
                // from `message`.
                when (phase) {
                    "loading", "working" -> CircularProgressIndicator()
                    "confirm" -> {
                        Text("Сервер: ${req.host}", fontWeight = FontWeight.SemiBold)
                        Text("Аккаунт: ${account ?: "—"}", fontWeight = FontWeight.SemiBold)
                        Text(
                            "Телефон получит собственный токен: он может только отправлять данные этого телефона и отзывается на сайте в один клик.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    "done" -> {
                        Text("✓ «$message» подключён к аккаунту ${account ?: ""}. Первая синхронизация уже идёт.")
                        Text(
                            "Есть браслет или часы? Подключите их — приложение само проверит, что данные идут.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    else -> Text("Не получилось: $message\nСоздайте на сайте новый код (он действует 15 минут и только один раз).")
                }
            }
        },
        confirmButton = {
            when (phase) {
                "confirm" -> Button(onClick = ::confirm) { Text("Подключить телефон") }
                "done" -> Button(onClick = { onClose(); onOpenWearable() }) { Text("Подключить браслет / часы") }
                "error" -> Button(onClick = onClose) { Text("Понятно") }
                else -> {}
            }
        },
        dismissButton = {
            when (phase) {
                "confirm" -> TextButton(onClick = onClose) { Text("Отмена") }
                "done" -> TextButton(onClick = onClose) { Text("Закрыть") }
                else -> {}
            }
        },
    )
}
