/*
 * Builds the main screen from three kinds of sources: Flows from settings and the database,
 * collected into State; values read straight from preference-backed objects such as SyncState and
 * the current place key; and permission flags held in State objects. The Flows redraw the screen
 * by themselves. Preference values are re-read on every resume, and permission flags are refreshed
 * both on resume and after each launcher result. Buttons either write to the app's collectors and
 * settings from the composition's coroutine scope or start background work. The sub-sections
 * receive the shared scope, app and State holders.
 */
package live.retrieve.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import live.retrieve.android.RetrieveApp
import live.retrieve.android.data.AppSettings
import live.retrieve.android.setup.Perms
import live.retrieve.android.sync.ApiClient
import live.retrieve.android.sync.SyncScheduler
import live.retrieve.android.sync.SyncState

/**
 * Main screen after setup: sync status, collection toggles, the current place, permissions,
 * updates and links to the setup, log and wearable screens.
 */
@Composable
fun MainScreen(onOpenSettings: () -> Unit, onOpenLog: () -> Unit, onOpenWearable: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as RetrieveApp
    val scope = rememberCoroutineScope()
    // Kept as a State rather than delegated because the same holder is passed to the settings
    // section. It is null until the first settings value arrives, so every reader must handle
    // null.
    val settingsState: State<AppSettings?> = app.settings.settingsFlow.collectAsState(initial = null)
    // Each DAO call builds a new Flow. Remembering it keeps collectAsState on one instance instead
    // of restarting collection on every recomposition. The initial values show until the database
    // first emits.
    val pending by remember { app.database.factDao().pendingCountFlow() }.collectAsState(initial = 0)
    val points by remember { app.database.locationPointDao().countFlow() }.collectAsState(initial = 0)
    val labels by remember { app.database.placeLabelDao().allFlow() }.collectAsState(initial = emptyList())
    // Remembered once, and its getters are read during composition. Its values therefore change on
    // screen only when something recomposes, which the resume counter forces.
    val sync = remember { SyncState(context) }
    val dateFmt = remember { SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()) }
    // Zero or negative means the event never happened. For example, time(0) gives the "not yet"
    // text rather than a date near the epoch.
    fun time(ms: Long) = if (ms > 0) dateFmt.format(Date(ms)) else "ещё не было"

    var syncMsg by remember { mutableStateOf("") }
    var placeLabel by remember { mutableStateOf("") }
    var placeMsg by remember { mutableStateOf("") }

    // SyncState and the current place live in SharedPreferences, not in State; the counter makes
    // the screen re-read them on every resume.
    var resumes by remember { mutableIntStateOf(0) }
    // Each flag is read once on first composition and afterwards only through refreshPerms. A
    // grant made in system settings therefore shows after returning to the screen.
    val usageOk = remember { mutableStateOf(Perms.usage(context)) }
    val locOk = remember { mutableStateOf(Perms.location(context)) }
    val locBgOk = remember { mutableStateOf(Perms.backgroundLocation(context)) }
    val actOk = remember { mutableStateOf(Perms.activity(context)) }
    val healthLabel = remember { mutableStateOf(app.collectors.health.statusLabelRu()) }
    fun refreshPerms() {
        usageOk.value = Perms.usage(context)
        locOk.value = Perms.location(context)
        locBgOk.value = Perms.backgroundLocation(context)
        actOk.value = Perms.activity(context)
        healthLabel.value = app.collectors.health.statusLabelRu()
    }
    // Runs on every ON_RESUME, including the first. Bumping the counter invalidates every scope
    // that reads it, and refreshPerms updates the flags directly. Nothing needs undoing on pause,
    // so the cleanup block is empty.
    LifecycleResumeEffect(Unit) {
        resumes++
        refreshPerms()
        onPauseOrDispose { }
    }
    // Results are ignored: the real granted state is read again instead.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refreshPerms() }
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refreshPerms() }
    val healthLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { refreshPerms() }

    // Read the counter so the preference-backed values are read again after each resume.
    @Suppress("UNUSED_EXPRESSION") resumes
    // Read after the counter in the same scope, so each resume re-reads the stored key. Null means
    // no place has been determined yet and hides the label editor.
    val placeKey = app.collectors.location.currentPlaceKey

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("retrieve", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Read here too: the card's content recomposes on its own, e.g. when the counts
                // change after a sync.
                @Suppress("UNUSED_EXPRESSION") resumes
                Text("Синхронизация", fontWeight = FontWeight.SemiBold)
                Text("Последняя удачная: ${time(sync.lastSuccessAtMs)}", style = MaterialTheme.typography.bodyMedium)
                Text("Последняя попытка: ${time(sync.lastAttemptAtMs)}", style = MaterialTheme.typography.bodyMedium)
                // Each optional line appears only when its value is non-null, so a clean state
                // shows just the two timestamps and the counts.
                sync.errorLabel()?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                sync.lastSummary?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                sync.fgsError?.let {
                    Text("Служба сбора: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                settingsState.value?.lastSyncMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "Фактов в очереди: $pending · точек геолокации: $points",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // flushNow only schedules the work and returns, so the message reports a start, not a
        // result. The outcome shows later through SyncState and the counts.
        Button(onClick = {
            SyncScheduler.flushNow(context)
            syncMsg = "Синхронизация запущена"
        }, modifier = Modifier.fillMaxWidth()) { Text("Синхронизировать сейчас") }
        OutlinedButton(onClick = {
            scope.launch {
                // The first text shows while health() is suspended, and the second replaces it
                // with the response message. If the composition leaves, the scope is cancelled and
                // no message is written.
                syncMsg = "Проверяю связь…"
                syncMsg = app.apiClient.health().message
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Проверить связь") }
        if (syncMsg.isNotBlank()) Text(syncMsg, color = MaterialTheme.colorScheme.primary)

        HorizontalDivider()
        Text("Что собирать", style = MaterialTheme.typography.titleMedium)
        MainScreenSettingsSection(scope, app, context, settingsState)()

        HorizontalDivider()
        Text("Места", style = MaterialTheme.typography.titleMedium)
        if (placeKey == null) {
            Text(
                "Текущее место ещё не определено.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // The first stored label with this key wins. Without a label, the raw key is shown
            // after "Сейчас:".
            val current = labels.firstOrNull { it.placeKey == placeKey }?.label
            Text("Сейчас: ${current ?: placeKey}", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = placeLabel,
                onValueChange = { placeLabel = it },
                label = { Text("Метка места (дом, работа…)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The text is trimmed at click time, and the button is enabled only for non-blank
            // input, so the saved label is never empty. For example, "  дом " is stored as "дом".
            Button(
                onClick = {
                    val label = placeLabel.trim()
                    scope.launch {
                        app.collectors.location.saveLabel(placeKey, label)
                        // The field is cleared only after saveLabel returns. The labels flow then
                        // redraws the list below with the new entry.
                        placeLabel = ""
                        placeMsg = "Метка «$label» сохранена."
                    }
                },
                enabled = placeLabel.isNotBlank(),
            ) { Text("Сохранить метку") }
        }
        if (placeMsg.isNotBlank()) Text(placeMsg, color = MaterialTheme.colorScheme.secondary)
        // Every stored label is listed, not only the current place's, in the form "label — key".
        labels.forEach {
            Text("${it.label} — ${it.placeKey}", style = MaterialTheme.typography.bodySmall)
        }

        HorizontalDivider()
        Text("Разрешения", style = MaterialTheme.typography.titleMedium)
        // Receives the column scope and the same State holders that refreshPerms updates. Its rows
        // therefore change as soon as a resume or a launcher result refreshes them.
        PermissionsSection(
            context, permissionLauncher, notifLauncher, onOpenWearable, app.collectors, scope,
            healthLauncher, this, usageOk, locOk, locBgOk, actOk, healthLabel,
        )()

        HorizontalDivider()
        // The three holders are remembered here, so the update section keeps its text, info and
        // flag across recompositions even though its object is rebuilt each time.
        MainScreenUpdateContent(
            scope, app, context,
            remember { mutableStateOf("") },
            remember { mutableStateOf<ApiClient.AppUpdateInfo?>(null) },
            remember { mutableStateOf(false) },
        ).Content()

        HorizontalDivider()
        OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) { Text("Настройка разрешений") }
        OutlinedButton(onClick = onOpenLog, modifier = Modifier.fillMaxWidth()) { Text("Журнал") }
        OutlinedButton(onClick = onOpenWearable, modifier = Modifier.fillMaxWidth()) { Text("Браслет / часы") }
        Spacer(Modifier.height(24.dp))
    }
}

/** A label with a switch on the right. */
@Composable
fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the toggle and carries the Switch role. The Switch gets a null
    // callback, so it only draws the state. A tap anywhere in the row, the switch included, calls
    // onChange once with the new value.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A permission with its state; the button asks for it or opens its settings. */
@Composable
fun PermRow(label: String, ok: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // A granted permission shows a mark with no action. Only missing ones get a button, so
        // onClick never runs for a granted permission.
        if (ok) {
            Text("✓ есть", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
        } else {
            TextButton(onClick = onClick) { Text("Разрешить") }
        }
    }
}
