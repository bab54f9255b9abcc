/*
 * Renders the permissions panel for a Compose column. Each row shows a granted flag read from
 * caller-owned MutableState and, on tap, either opens a system settings screen or starts one of
 * the supplied result launchers. The flags and the health label are only read here, so whoever
 * handles the launcher results must update them. The Health Connect block picks its button from
 * coordinator.health.status(). It fetches the permission set in a coroutine on scope before
 * launching healthLauncher.
 */
package live.retrieve.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.core.net.toUri

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import live.retrieve.android.collectors.CollectorCoordinator
import live.retrieve.android.collectors.HealthConnectCollector

/** Секция разрешений: доступы + перенос на часы (Wearable) + Health Connect. */
internal class PermissionsSection(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onOpenWearable: () -> Unit,
    private val coordinator: CollectorCoordinator,
    private val scope: CoroutineScope,
    private val healthLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    private val columnScope: ColumnScope,
    private val usageOk: MutableState<Boolean>,
    private val locOk: MutableState<Boolean>,
    private val locBgOk: MutableState<Boolean>,
    private val actOk: MutableState<Boolean>,
    private val healthLabel: MutableState<String>,
) {
    /**
     * Must run inside composition because it emits composables directly. PermRow receives the
     * label, the current flag and the action to run on tap.
     */
    @Composable
    operator fun invoke() {
        // Доступ к статистике — спец-разрешение, экран настроек
        PermRow(
            "Доступ к статистике использования",
            usageOk.value,
        ) {
            // Usage access is a special access, not a runtime permission, so the launcher cannot
            // request it and the user is sent to settings. FLAG_ACTIVITY_NEW_TASK is needed when
            // context is not an Activity.
            context.startActivity(
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
            )
        }

        // Геолокация
        PermRow("Геолокация (места)", locOk.value) {
            // Fine and coarse are requested together in one launch, and the result map for both
            // comes back to permissionLauncher's callback.
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
        PermRow("Фоновая геолокация", locBgOk.value) {
            // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q), so on older devices tapping
            // this row does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            }
        }
        // Static hint under the background-location row. It has no state and no action.
        Text(
            "Фоновая геолокация нужна для кластеров мест при выключенном экране. Расход батареи умеренный " +
                "(баланс точности, ~5 мин).",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Распознавание активности
        PermRow("Распознавание активности", actOk.value) {
            // ACTIVITY_RECOGNITION is a runtime permission only from API 29, so below Q the tap
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionLauncher.launch(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION))
            }
        }

        // Bluetooth (только API 31+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Unlike the rows above, this button has no granted flag, so it looks the same before
            // and after the grant.
            TextButton(onClick = {
                permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
            }) { Text("Bluetooth (для переноса на часы)") }
        }

        // Push-уведомления (только API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // notifLauncher takes a single permission and returns one Boolean, unlike the array
            // launcher used above.
            TextButton(onClick = {
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }) { Text("Уведомления (для нудж-напоминаний v1.1)") }
        }

        HorizontalDivider()

        // Перенести на часы
        Button(onClick = onOpenWearable, modifier = Modifier.fillMaxWidth()) {
            Text("Перенести на часы (Wear OS)")
        }

        // ═══════════════════════════════════════════════════════════════
        // Секция «Health Connect».
        // ═══════════════════════════════════════════════════════════════
        // status() читается при каждой рекомпозиции.
        Text(healthLabel.value, style = MaterialTheme.typography.bodyMedium)
        // Branches are checked in order, so status() may be called twice per recomposition. Any
        // status other than AVAILABLE or UPDATE_REQUIRED shows only the label.
        when {
            coordinator.health.status() == HealthConnectCollector.Status.AVAILABLE -> {
                OutlinedButton(onClick = {
                    scope.launch {
                        // permissionsToRequest is a suspend call, which is why it runs inside
                        // scope.launch. The launch happens only after it returns.
                        val needed = coordinator.health.permissionsToRequest()
                        healthLauncher.launch(needed)
                    }
                }) { Text("Разрешить чтение данных здоровья") }
            }
            coordinator.health.status() == HealthConnectCollector.Status.UPDATE_REQUIRED -> {
                // runCatching discards any exception from startActivity, for example when no app
                // handles the market scheme, so the tap just does nothing.
                TextButton(onClick = {
                    // Открываем Play Store для обновления HC.
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        "market://details?id=com.google.android.apps.healthdata".toUri(),
                    )
                    runCatching { context.startActivity(intent) }
                }) { Text("Обновить Health Connect") }
            }
            else -> {
                // Ничего не показываем
            }
        }
    }
}
