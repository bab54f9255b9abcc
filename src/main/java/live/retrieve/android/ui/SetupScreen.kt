/*
 * Renders a scrollable Compose checklist that shows, for each permission or system setting the
 * collectors need, whether it is in place, with a button to obtain it. A single refresh counter
 * drives re-evaluation. It is bumped when the screen resumes and when either permission launcher
 * returns. Each bump reruns the suspend Health Connect checks in a LaunchedEffect and, because the
 * counter is read in the body, the plain Perms checks on recomposition. Each row is a Step card
 * whose action is usually an ActionButton that disappears once the step is granted. Settings
 * screens and vendor deep links open through openSettings and openFirstIntent, which report
 * failures by writing a shared message state shown at the bottom.
 */
package live.retrieve.android.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import live.retrieve.android.RetrieveApp
import live.retrieve.android.collectors.HealthConnectCollector
import live.retrieve.android.setup.Perms

/**
 * Setup checklist: shows whether each permission is granted, with a button to
 * grant it, plus extra battery instructions for Samsung and Xiaomi devices.
 */
@Composable
fun SetupScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as RetrieveApp
    // settings is null until the flow first emits, so every use below goes through a safe call and
    // treats null as not configured.
    val settings by app.settings.settingsFlow.collectAsState(initial = null)
    val scope = rememberCoroutineScope()

    // The counter only has to change: each increment restarts the LaunchedEffect keyed on it and
    // triggers the recomposition that rereads the permission checks.
    var refresh by remember { mutableIntStateOf(0) }
    // Local edit buffer for the token field; it is persisted only when Save is pressed, not on
    // each keystroke.
    var token by remember { mutableStateOf("") }
    val health = app.collectors.health
    // The Health Connect results are held in state because they come from suspend calls and cannot
    // be computed during composition; they stay false or empty until the first effect run
    // finishes.
    var healthData by remember { mutableStateOf(false) }
    var healthBg by remember { mutableStateOf(false) }
    var healthBgSupported by remember { mutableStateOf(false) }
    var healthPerms by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Kept as the MutableState object, not only a delegate, so the top-level helpers can write
    // failure messages into it; msg reads the same state.
    val msgState = remember { mutableStateOf("") }
    var msg by msgState

    // Re-check the granted states every time the screen resumes,
    // e.g. when the user comes back from system Settings.
    LifecycleResumeEffect(Unit) { refresh++; onPauseOrDispose { } }

    // Restarts on each refresh change, cancelling a run still in progress, so the four values come
    // from the latest trigger.
    LaunchedEffect(refresh) {
        healthData = health.hasDataPermissions()
        healthBg = health.hasBackgroundPermission()
        healthBgSupported = health.backgroundReadSupported()
        healthPerms = health.permissionsToRequest()
    }

    // Keyed on the stored token so it runs again once the flow emits, and it fills only an empty
    // field, so typed text is not overwritten. Example: the first run sees null settings and
    // leaves the field blank; the next emission with a saved token fills it.
    LaunchedEffect(settings?.apiToken) {
        if (token.isBlank()) token = settings?.apiToken ?: ""
    }

    // Both launchers ignore the returned grant result and only bump refresh, so the screen
    // re-queries the actual state.
    val permsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refresh++ }
    val healthLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { refresh++ }

    // Read refresh so the checks below run again after every bump.
    @Suppress("UNUSED_EXPRESSION") refresh

    // These are plain calls evaluated on every recomposition, which is why refresh is read just
    // above them.
    val notifications = Perms.notifications(context)
    val location = Perms.location(context)
    val preciseLocation = Perms.preciseLocation(context)
    val backgroundLocation = Perms.backgroundLocation(context)
    val activity = Perms.activity(context)
    val usage = Perms.usage(context)
    val bluetooth = Perms.bluetooth(context)
    val battery = Perms.batteryOptIgnored(context)
    val status = health.status()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Настройка сбора", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Чтобы телефон синхронизировался каждые 5 минут в фоне, " +
                "выдайте разрешения ниже. Статус обновляется, когда вы возвращаетесь в приложение.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The tick follows hasToken from stored settings, not the text field, so it turns to ready
        // only after Save has persisted a token.
        Step(
            title = "Токен устройства",
            ok = settings?.hasToken == true,
            hint = "Веб → Интеграции → Токены устройств → «Создать токен» (Android).",
        ) {
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                label = { Text("Токен") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = {
                scope.launch {
                    // Whitespace is trimmed before saving, and the confirmation appears only after
                    // setApiToken returns inside the coroutine.
                    app.settings.setApiToken(token.trim())
                    msg = "Токен сохранён."
                }
            }) { Text("Сохранить") }
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so this step is left out on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Step(
                title = "Уведомления",
                ok = notifications,
                hint = "Нужны для постоянного уведомления сбора и предупреждений " +
                    "(сбор остановлен, токен отклонён).",
            ) {
                ActionButton(notifications, "Разрешить") {
                    permsLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                }
            }
        }

        // The step counts as done only when both the location and precise checks pass, so a user
        // who picked approximate location still sees it as pending.
        Step(
            title = "Геолокация (точная)",
            ok = location && preciseLocation,
            hint = "Трек и места. Выберите «Точное местоположение».",
        ) {
            ActionButton(location && preciseLocation, "Разрешить") {
                // Fine and coarse are requested together, which lets the system dialog offer the
                // precise or approximate choice on newer Android versions.
                permsLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                )
            }
        }

        Step(
            title = "Геолокация в фоне",
            ok = backgroundLocation,
            hint = "В открывшемся окне выберите «Разрешить в любом режиме». " +
                "Без этого сбор после перезагрузки идёт без геолокации.",
        ) {
            // The button stays visible but disabled until foreground location is granted, because
            // background location is requested on top of it; the label tells the user which is
            // needed first.
            ActionButton(
                backgroundLocation,
                label = if (location) "Разрешить «всегда»" else "Сначала геолокация",
                enabled = location,
            ) {
                // ACCESS_BACKGROUND_LOCATION exists from API 29; below that the click launches
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permsLauncher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                }
            }
        }

        Step(
            title = "Физическая активность",
            ok = activity,
            hint = "Ходьба, транспорт, велосипед.",
        ) {
            ActionButton(activity, "Разрешить") {
                // ACTIVITY_RECOGNITION is a runtime permission from API 29; on older versions the
                // click launches nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permsLauncher.launch(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION))
                }
            }
        }

        Step(
            title = "Доступ к истории использования",
            ok = usage,
            hint = "Приложения и время экрана. Найдите retrieve в списке и включите.",
        ) {
            // Usage access has no runtime dialog, so this opens a settings screen, and the result
            // is picked up by the resume refresh when the user comes back.
            ActionButton(usage, "Открыть настройки") { openSettings(context, msgState, Perms.usageAccessIntent()) }
        }

        // Background read matters only where it is supported. Example: data granted with
        // background unsupported gives true; data granted, background supported but not granted
        // gives false.
        val healthGood = healthData && (healthBg || !healthBgSupported)
        Step(
            title = "Браслет / часы (Health Connect)",
            ok = healthGood,
            hint = when {
                // Branches are checked in order. A status other than AVAILABLE overrides
                // everything, then comes data granted without background read, and otherwise the
                // generic text with an optional background suffix.
                status != HealthConnectCollector.Status.AVAILABLE -> health.statusLabelRu()
                healthData && healthBgSupported && !healthBg ->
                    "Данные браслета разрешены, но нет «чтения в фоне» — без него они приходят только при открытом приложении."
                else ->
                    "Пульс, шаги, сон, SpO₂, тренировки из Mi Fitness, Zepp Life, Gadgetbridge и др." +
                        if (healthBgSupported) " + чтение в фоне." else "."
            },
        ) {
            // Only AVAILABLE offers the grant request. UPDATE_REQUIRED opens the store listing
            // through openSettings, which turns a missing store handler into a message.
            when (status) {
                HealthConnectCollector.Status.AVAILABLE ->
                    ActionButton(healthGood, "Разрешить") { healthLauncher.launch(healthPerms) }

                HealthConnectCollector.Status.UPDATE_REQUIRED ->
                    TextButton(
                        onClick = {
                            openSettings(context, msgState, Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(
                                    "market://details?id=com.google.android.apps.healthdata")))
                        }
                    ) { Text("Обновить Health Connect") }

                else -> {} // no action for other statuses
            }
        }

        // BLUETOOTH_CONNECT is a runtime permission from API 31, so the step appears only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Step(
                title = "Bluetooth (подключённые устройства)",
                ok = bluetooth,
                hint = "Наушники, машина, часы — только подключения.",
            ) {
                ActionButton(bluetooth, "Разрешить") {
                    permsLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
                }
            }
        }

        Step(
            title = "Без ограничений батареи",
            ok = battery,
            hint = "Иначе система усыпляет сбор и синхронизация идёт раз в 15+ минут.",
        ) {
            // Opens the battery-optimisation exemption request for this package, addressed through
            // the package: URI; if no activity handles it, openSettings shows the failure message.
            ActionButton(battery, "Разрешить") {
                openSettings(
                    context,
                    msgState,
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + context.packageName),
                    ),
                )
            }
        }

        // The vendor cards have no granted state to check; they give manual steps plus deep links.
        if (Perms.isSamsung()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Samsung: ещё 3 настройки", fontWeight = FontWeight.SemiBold)
                    Text(
                        "1. Настройки → Приложения → retrieve → Батарея → " +
                            "«Не ограничено».\n" +
                            "2. Настройки → Обслуживание устройства → Батарея → " +
                            "Ограничения в фоновом режиме: уберите retrieve из " +
                            "«Спящие» и «Глубокий сон», добавьте в " +
                            "«Приложения, которые никогда не переходят в спящий режим».\n" +
                            "3. Там же выключите «Переводить неиспользуемые " +
                            "приложения в спящий режим».",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { openSettings(context, msgState, Perms.appDetailsIntent(context)) }) {
                            Text("Настройки retrieve")
                        }
                        // Passes a list of candidate intents because the target screen differs
                        // across firmware; the first that starts wins, otherwise the fallback text
                        // tells the user where to go.
                        OutlinedButton(onClick = {
                            openFirstIntent(
                                context, msgState, Perms.samsungSleepingAppsIntents(context),
                                "Откройте «Обслуживание устройства → Батарея» вручную",
                            )
                        }) { Text("Открыть меню сна") }
                    }
                }
            }
        }

        if (Perms.isXiaomi()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Xiaomi: ещё 3 настройки", fontWeight = FontWeight.SemiBold)
                    Text(
                        "1. Автозапуск: включите для retrieve (и для Mi Fitness, " +
                            "если у вас браслет).\n" +
                            "2. Батарея → Контроль активности: «Нет ограничений» " +
                            "(тоже для обоих).\n" +
                            "3. В списке недавних приложений потяните карточку " +
                            "retrieve вниз и закрепите (замок) — тогда очистка " +
                            "памяти её не закроет.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Same fallback scheme, with one candidate list for the autostart screen
                        // and another for the per-app battery screen.
                        OutlinedButton(onClick = {
                            openFirstIntent(context, msgState, Perms.xiaomiAutostartIntents(context),
                                "Откройте «Безопасность → Автозапуск» вручную")
                        }) { Text("Открыть автозапуск") }
                        OutlinedButton(onClick = {
                            openFirstIntent(context, msgState, Perms.xiaomiBatteryIntents(context),
                                "Откройте «Настройки → Приложения → retrieve → " +
                                    "Контроль активности» вручную")
                        }) { Text("Открыть настройки") }
                    }
                }
            }
        }

        // Marks setup complete inside a coroutine and calls onDone only after setupCompleted
        // returns.
        Button(
            onClick = {
                scope.launch {
                    RetrieveApp.setupCompleted(context)
                    onDone()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Я настроил — перейти к сбору") }

        // Skip does the same as the button above whatever steps are still pending; the checks do
        // not block leaving the screen.
        TextButton(
            onClick = {
                scope.launch {
                    RetrieveApp.setupCompleted(app)
                    onDone()
                }
            },
        ) { Text("Пропустить") }

        // Shows the latest message from Save or a failed launch; it stays until replaced.
        if (msg.isNotBlank()) {
            Text(msg, color = MaterialTheme.colorScheme.secondary)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shared card for every checklist row: a title with a ready or needed badge, the hint, then the
 * caller's action slot. ok changes only the badge text and colour, not whether the action is
 * shown.
 */
@Composable
private fun Step(title: String, ok: Boolean, hint: String, action: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets a long title take the remaining width and wrap while the badge
                // stays at the right edge.
                Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(
                    if (ok) "✓ готово" else "нужно",
                    color = if (ok) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            action()
        }
    }
}

/**
 * Renders nothing once done is true, so granted steps show no button; enabled only greys the
 * button out.
 */
@Composable
private fun ActionButton(done: Boolean, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    if (!done) {
        OutlinedButton(onClick = onClick, enabled = enabled) { Text(label) }
    }
}

/**
 * NEW_TASK lets startActivity work even when context is not an Activity; the flag is added to the
 * caller's Intent object itself.
 */
private fun openSettings(context: Context, msg: androidx.compose.runtime.MutableState<String>, intent: Intent) {
    try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        msg.value = "Не удалось открыть настройки на этом устройстве"
    } catch (_: SecurityException) {
        msg.value = "Не удалось открыть настройки на этом устройстве"
    }
}

/** Tries each vendor deep-link intent in order; [fallback] if they all fail. */
private fun openFirstIntent(
    context: Context,
    msg: androidx.compose.runtime.MutableState<String>,
    intents: Iterable<Intent>,
    fallback: String,
) {
    // runCatching catches any failure from startActivity, so a missing or protected vendor
    // activity just moves on to the next candidate; with an empty list the loop does nothing.
    for (intent in intents) {
        val opened = runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
        if (opened) return
    }
    // The fallback goes into the shared message state that SetupScreen shows at the bottom.
    msg.value = fallback
}
