/*
 * Shows how the phone's wearable data reaches the app and lets the user steer it. A counter keys a
 * LaunchedEffect that scans installed apps on the IO dispatcher, and each re-check press bumps
 * that counter. Group switches write the stored set of turned-off groups. The gb controls write
 * straight into gb's stored properties and mirror each value in local state so the controls
 * redraw. Every outside screen is opened through tryStart, which tries a list of intents in order.
 */
package live.retrieve.android.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.retrieve.android.RetrieveApp
import live.retrieve.android.collectors.HealthConnectCollector

/**
 * Bracelet / watch: Health Connect status, the wearable apps found on the phone, which data
 * groups to send, and Gadgetbridge sync when it is installed.
 */
@Composable
fun WearableScreen(onBack: () -> Unit) {
    // Routes the system back gesture to the same callback as the on-screen back button.
    BackHandler { onBack() }
    val context = LocalContext.current
    val app = context.applicationContext as RetrieveApp
    val scope = rememberCoroutineScope()
    val health = app.collectors.health
    val gb = app.collectors.gadgetbridge
    // Null until settings first emit; the group switches wait for it.
    val settings by app.settings.settingsFlow.collectAsState(initial = null)
    val dateFmt = remember { SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()) }

    // null until the first check finishes; a re-check keeps the old list and sets checking.
    var apps by remember { mutableStateOf<List<HealthConnectCollector.AppHealthStatus>?>(null) }
    // A plain State holder rather than a delegate, because the holder is handed to the status
    // section and also read by the re-check button.
    val checking = remember { mutableStateOf(false) }
    var checks by remember { mutableIntStateOf(0) }
    // Runs once on first composition with the counter at zero, then again on each change of the
    // counter. A change during a running check cancels that run and starts a new one. apps keeps
    // its old value until the new list arrives.
    LaunchedEffect(checks) {
        checking.value = true
        apps = withContext(Dispatchers.IO) { health.checkInstalledApps() }
        checking.value = false
    }

    // Gadgetbridge settings live in its SharedPreferences; local copies make the controls redraw.
    var gbAuto by remember { mutableStateOf(gb.autoSync) }
    var gbInterval by remember { mutableIntStateOf(gb.intervalMin) }
    var gbBusy by remember { mutableStateOf(false) }
    var gbMsg by remember { mutableStateOf("") }
    // Asked again on every recomposition; null hides the whole sync card.
    val gbPkg = gb.installedPackage()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text("← Назад") }
            Text(
                "Браслет / часы",
                Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Text(health.statusLabelRu(), style = MaterialTheme.typography.bodyMedium)
        // The return value is ignored, so if no activity accepts the intent nothing happens.
        OutlinedButton(onClick = { tryStart(context, listOf(health.healthConnectSettingsIntent())) }) {
            Text("Настройки Health Connect")
        }

        HorizontalDivider()
        Text("Приложения браслета и часов", style = MaterialTheme.typography.titleMedium)
        WearableStatusContent(apps, context, health, checking)()
        // Bumping the counter restarts the effect above; the button stays off while a check runs.
        OutlinedButton(onClick = { checks++ }, enabled = !checking.value) { Text("Проверить ещё раз") }

        HorizontalDivider()
        Text("Какие данные отправлять", style = MaterialTheme.typography.titleMedium)
        // Nothing is drawn until settings load, so no switch writes over the stored set.
        settings?.let { s ->
            GROUPS.forEach { (group, label) ->
                ToggleRow(label, group !in s.wearableOff) { on ->
                    scope.launch {
                        // Builds the new off set from the snapshot s taken at composition. For
                        // example, with {"sleep"} off, turning sleep on stores the empty set, and
                        // turning steps off stores {"sleep", "steps"}.
                        app.settings.setWearableOff(if (on) s.wearableOff - group else s.wearableOff + group)
                    }
                }
            }
        }

        if (gbPkg != null) {
            HorizontalDivider()
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Gadgetbridge", fontWeight = FontWeight.SemiBold)
                    ToggleRow("Обновлять данные с браслета автоматически", gbAuto) {
                        // The stored value is written first, then the local copy that drives the
                        // switch.
                        gb.autoSync = it
                        gbAuto = it
                    }
                    Text("Интервал", style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only 15, 30 and 60 minutes are offered. A stored interval equal to none
                        // of them leaves every chip unselected.
                        listOf(15, 30, 60).forEach { min ->
                            FilterChip(
                                selected = gbInterval == min,
                                onClick = {
                                    gb.intervalMin = min
                                    gbInterval = min
                                },
                                label = { Text("$min мин") },
                            )
                        }
                    }
                    Button(
                        onClick = {
                            scope.launch {
                                // gbBusy disables the button, so only one request runs at a time
                                // from here. The waiting text shows while syncNow suspends.
                                gbBusy = true
                                gbMsg = "Запрос отправлен, жду ответа Gadgetbridge…"
                                // syncNow's Boolean picks the text: true means an answer arrived,
                                // false means none did.
                                gbMsg = if (gb.syncNow()) {
                                    "Gadgetbridge забрал данные с браслета."
                                } else {
                                    "Gadgetbridge не ответил — включите в нём Настройки → Developer options → Intent API."
                                }
                                gbBusy = false
                            }
                        },
                        enabled = !gbBusy,
                    ) { Text("Синхронизировать сейчас") }
                    if (gbMsg.isNotBlank()) Text(gbMsg, color = MaterialTheme.colorScheme.primary)
                    // Read after gbMsg, so the line is redrawn when a sync ends.
                    if (gb.lastRequestMs > 0) {
                        Text(
                            "Последний запрос: ${dateFmt.format(Date(gb.lastRequestMs))}" +
                                when (gb.lastAnswered) {
                                    true -> " · ответ получен"
                                    false -> " · ответа не было"
                                    null -> ""
                                },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** One wearable app: which data it wrote to Health Connect in 30 days, how to connect it. */
@Composable
internal fun AppRow(
    context: Context,
    collector: HealthConnectCollector,
    status: HealthConnectCollector.AppHealthStatus,
    checking: Boolean,
) {
    // Turns each Boolean from the status into a check mark or a dash for the one-line summary.
    fun mark(v: Boolean) = if (v) "✓" else "—"
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(status.app.name, fontWeight = FontWeight.SemiBold)
            Text(
                "пульс ${mark(status.heartRate)}, шаги ${mark(status.steps)}, сон ${mark(status.sleep)}",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(status.app.hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The warning appears only for apps whose entry says they do not write to Health
            // Connect. The summary line above still shows for them.
            if (!status.app.writesHc) {
                Text(
                    "Это приложение не передаёт данные в Health Connect.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Disabled while a check runs.
            OutlinedButton(
                onClick = { tryStart(context, collector.permissionsIntents(status.app.pkg)) },
                enabled = !checking,
            ) { Text("Открыть разрешения") }
        }
    }
}

/** Store page of the app; the web page when no store app handles market links. */
internal fun openStore(context: Context, pkg: String) {
    // The store-app link comes first. The web link is tried only when starting the first intent
    // throws one of the exceptions tryStart catches.
    tryStart(
        context,
        listOf(
            Intent(Intent.ACTION_VIEW, "market://details?id=$pkg".toUri()),
            Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$pkg".toUri()),
        ),
    )
}

/**
 * Starts the first intent that starts, with NEW_TASK because the context may not be an Activity.
 * False when none did.
 */
internal fun tryStart(context: Context, intents: List<Intent>): Boolean {
    // Intents are tried in list order, and only the two caught exceptions move on to the next one;
    // any other exception leaves the method. An empty list returns false at once.
    for (intent in intents) {
        try {
            // addFlags modifies and returns the passed intent itself, so the caller's intent keeps
            // the flag.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (e: ActivityNotFoundException) {
            // try the next one
        } catch (e: SecurityException) {
            // try the next one
        }
    }
    return false
}

/** Health Connect groups (HealthConnectCollector's `group`) with their labels. */
private val GROUPS = listOf(
    "heart_rate" to "Пульс",
    "steps" to "Шаги",
    "sleep" to "Сон",
    "spo2" to "Кислород в крови (SpO₂)",
    "hrv" to "Вариабельность пульса (HRV)",
    "resting_hr" to "Пульс в покое",
    "calories" to "Калории",
    "distance" to "Дистанция",
    "exercise" to "Тренировки",
    "respiratory_rate" to "Частота дыхания",
    "weight" to "Вес",
)
