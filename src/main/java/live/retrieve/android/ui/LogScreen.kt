/*
 * Shows the client's stored log entries in a Compose screen and lets the user share them as plain
 * text. A filter chip sets the minimum severity, and that level plus every more severe one from
 * LEVELS is passed to the DAO flow, which is asked for up to 500 rows. The flow's latest list
 * drives the LazyColumn. The share button separately reads up to 2000 rows in a coroutine, formats
 * them with the same date formatter, and opens the system chooser.
 */
package live.retrieve.android.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import live.retrieve.android.RetrieveApp

// Журнал клиента: самые свежие записи из базы, фильтр уровня.
// «Поделиться» — экспорт текстом через системный шаринг.
@Composable
fun LogScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as RetrieveApp
    val scope = rememberCoroutineScope()
    // Only the three chip values ever reach this state, so the indexOf below never returns -1 and
    // drop never gets a negative count.
    var level by remember { mutableStateOf("info") }
    // Slices LEVELS from the selected level onward, recomputed only when the level changes. For
    // example, "warn" has index 2, so the result is ["warn", "error"]; "info" gives ["info",
    // "warn", "error"].
    val levels = remember(level) { LEVELS.drop(LEVELS.indexOf(level)) }
    // Starts as an empty list, so "Записей нет" shows until the flow first emits.
    val logs by app.database.logDao().recentFlow(levels, 500).collectAsState(initial = emptyList())
    // Created once per composition and shared by the list and the export. It gives day.month and
    // time without a year, for example 05.03 14:07:09.
    val dateFmt = remember { SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()) }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text("← Назад") }
            Text(
                "Журнал (новые сверху)",
                Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("info" to "инфо+", "warn" to "предупр.+", "error" to "ошибки").forEach { (lvl, label) ->
                FilterChip(selected = level == lvl, onClick = { level = lvl }, label = { Text(label) })
            }
        }
        OutlinedButton(onClick = {
            // Экспорт только по запросу: последние записи текстом через системный шаринг.
            scope.launch {
                // Only a row count is passed here, so the export does not follow the level chosen
                // by the chips.
                val rows = app.database.logDao().recent(2000)
                val body = buildString {
                    appendLine("retrieve android v0.3.283.0535 (407855) — журнал, новые сверху")
                    rows.forEach {
                        // One line per row: date, upper-cased level, code and message, separated
                        // by single spaces.
                        appendLine("${dateFmt.format(Date(it.tMs))} ${it.level.uppercase()} ${it.code} ${it.msg}")
                    }
                }
                // FLAG_ACTIVITY_NEW_TASK lets startActivity launch the chooser even when this
                // context is not an Activity.
                context.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "retrieve: журнал устройства")
                        // Caps the text at 200,000 characters, because intent extras travel in a
                        // size-limited Binder transaction.
                        putExtra(Intent.EXTRA_TEXT, body.take(200_000))
                    },
                    "Поделиться журналом",
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }) { Text("Поделиться") }

        if (logs.isEmpty()) Text("Записей нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyColumn(Modifier.fillMaxWidth()) {
            // Keying rows by id keeps each item's identity stable when the flow emits a changed
            // list.
            items(logs, key = { it.id }, contentType = { null }) { row ->
                Column(Modifier.padding(vertical = 6.dp)) {
                    Text(
                        "${dateFmt.format(Date(row.tMs))}  ${row.level.uppercase()}  ${row.code}" +
                            if (row.uploaded) "" else "  ·не отправлено",
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = when (row.level) {
                            "error" -> MaterialTheme.colorScheme.error
                            "warn" -> MaterialTheme.colorScheme.tertiary
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                    )
                    Text(row.msg, style = MaterialTheme.typography.bodySmall)
                }
                HorizontalDivider()
            }
        }
    }
}

/**
 * Ordered from least to most severe. The drop in the level slice relies on this order.
 */
private val LEVELS = listOf("debug", "info", "warn", "error")
