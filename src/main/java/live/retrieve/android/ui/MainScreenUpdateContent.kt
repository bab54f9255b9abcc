/*
 * Shows the installed build and runs the app-update flow, keeping all its state in MutableState
 * holders shared with the caller. The check button launches a coroutine that asks the API client
 * about updates, stores the result in updateInfo and sets a status message. A second button
 * appears only while updateInfo reports an update. It checks the install permission, then
 * downloads the APK while streaming progress into updateStatus, and installs it if a file came
 * back. The release notes and the status line are drawn from the same holders, so they redraw
 * whenever either changes.
 */
package live.retrieve.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.retrieve.android.RetrieveApp
import live.retrieve.android.sync.ApiClient

/**
 * The holders are shared with the caller, so every write here is visible there and triggers
 * recomposition.
 */
internal class MainScreenUpdateContent(
    private val scope: CoroutineScope,
    private val app: RetrieveApp,
    private val context: Context,
    private val updateStatus: MutableState<String>,
    private val updateInfo: MutableState<ApiClient.AppUpdateInfo?>,
    private val isDownloading: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Text(
            text = "Установленная сборка: v0.3.283.0535 (код 407855)",
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    scope.launch {
                        updateStatus.value = "Проверка обновлений..."
                        // This literal must match the code shown in the label above. A null result
                        // is treated as a failure to reach the server.
                        val info = app.apiClient.checkForUpdates(407855)
                        updateInfo.value = info
                        updateStatus.value = when {
                            info == null -> "Не удалось связаться с сервером обновлений"
                            info.hasUpdate -> "Доступна новая версия: v${info.versionName}!"
                            else -> "У вас установлена актуальная версия"
                        }
                    }
                },
                enabled = !isDownloading.value,
            ) { Text("Проверить обновления") }
            val info = updateInfo.value
            if (info != null && info.hasUpdate) {
                Button(
                    onClick = {
                        if (!app.apiClient.canInstallPackages(context)) {
                            updateStatus.value =
                                "Разрешите установку из этого приложения (Настройки → «Установка неизвестных приложений»), затем нажмите «Обновить» ещё раз"
                            app.apiClient.openInstallPermissionSettings(context)
                            return@Button
                        }
                        scope.launch {
                            // While this flag is true, both buttons stay disabled, which stops a
                            // second download from starting.
                            isDownloading.value = true
                            // It re-reads updateInfo when the click happens. The lambda writes
                            // each progress message into the status line, and a null file skips
                            // installation.
                            val file = app.apiClient.downloadApk(context, updateInfo.value!!) { updateStatus.value = it }
                            isDownloading.value = false
                            if (file != null) app.apiClient.installApk(context, file)
                        }
                    },
                    enabled = !isDownloading.value,
                ) { Text(if (isDownloading.value) "Загрузка..." else "Обновить сейчас") }
            }
        }
        val info = updateInfo.value
        // Notes appear only when an update is available and its text is not blank.
        if (info != null && info.hasUpdate && info.releaseNotes.isNotBlank()) {
            Text(
                text = "Что нового:\n" + info.releaseNotes,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A blank status hides the line entirely.
        if (updateStatus.value.isNotBlank()) {
            Text(
                text = updateStatus.value,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
