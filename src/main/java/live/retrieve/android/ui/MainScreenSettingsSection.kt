/*
 * Renders the main screen's collection settings as a composable section. It reads the current
 * AppSettings from a Compose State and shows toggle rows bound to its flags. Each toggle change
 * launches a coroutine on the supplied scope, which writes the new value through the app or its
 * settings store.
 */
package live.retrieve.android.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.retrieve.android.RetrieveApp
import live.retrieve.android.data.AppSettings
import live.retrieve.android.sync.SyncState

class MainScreenSettingsSection(
    private val scope: CoroutineScope,
    private val app: RetrieveApp,
    private val context: Context,
    private val settingsState: State<AppSettings?>,
) {
    @Composable
    operator fun invoke() {
        // Returns early while the state holds null, so nothing in this section is drawn until
        // settings have loaded.
        val s = settingsState.value ?: return

        ToggleRow(
            label = "Фоновый сбор (постоянное уведомление)",
            checked = s.fullCollection,
            onChange = { v -> scope.launch { setFullCollection(app, v, context) } },
        )

        // The error-coloured notice appears only when remoteDisabled is set, and the toggles below
        // are still rendered.
        if (s.remoteDisabled) {
            Text(
                "Сбор с Android отключён администратором сервера. Он возобновится сам, когда интеграцию включат.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The config version is read once and kept for the lifetime of this composition.
        val configVersion = remember { SyncState(context).configVersion }
        // A configVersion above zero, for example 3, picks the text that names v3; zero or less
        // picks the generic hint.
        Text(
            if (configVersion > 0) {
                "Сбор управляется с сайта: Интеграции → Источники (настройки v$configVersion применены)."
            } else {
                "Сбор можно настраивать с сайта: Интеграции → Источники (применяется при синхронизации)."
            },
            style = MaterialTheme.typography.bodySmall,
        )

        ToggleRow(
            "Приложения / экран", s.collectUsage
        ) { v -> scope.launch { setCollectUsage(app, v) } }
        // These rows pass a plain string key to setToggle, unlike the usage and background rows,
        // which go through their own functions.
        ToggleRow(
            "Места (кластеры)", s.collectLocation
        ) { v -> scope.launch { app.settings.setToggle("location", v) } }
        ToggleRow(
            "Активность", s.collectActivity
        ) { v -> scope.launch { app.settings.setToggle("activity", v) } }
        ToggleRow(
            "Wi‑Fi / Bluetooth", s.collectAmbient
        ) { v -> scope.launch { app.settings.setToggle("ambient", v) } }
        ToggleRow(
            "Браслет / часы (Health Connect)", s.collectHealth
        ) { v -> scope.launch { app.settings.setToggle("health", v) } }
    }
}
