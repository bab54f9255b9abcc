/*
 * Renders the wearable app status as Compose UI from a nullable list of AppHealthStatus: a waiting
 * text while the list is null, install suggestions when it is empty, and one AppRow per entry
 * otherwise. The caller builds the class with the list, context, collector and shared checking
 * flag, then calls the instance itself as a composable.
 */
package live.retrieve.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import live.retrieve.android.collectors.HealthConnectCollector

/**
 * The list is fixed at construction, so a new list reaches the screen only through a new instance;
 * checking is the only observable state here.
 */
internal class WearableStatusContent(private val list: List<HealthConnectCollector.AppHealthStatus>?,
                                     private val context: Context,
                                     private val collector: HealthConnectCollector,
                                     private val checking: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val installed = list
        // null while the installed apps are still being checked
        if (installed == null) {
            Text("Проверяю…")
        } else if (installed.isEmpty()) {
            Text("На телефоне не найдено приложение браслета или часов. Установите то, которое подходит вашему устройству:")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each store button passes a fixed package id to openStore.
                OutlinedButton(onClick = { openStore(context, "com.mi.health") }) {
                    Text("Mi Fitness")
                }
                OutlinedButton(onClick = { openStore(context, "com.sec.android.app.shealth") }) {
                    Text("Samsung Health")
                }
            }

            // Gadgetbridge is offered as a web page rather than a store entry: a single
            // ACTION_VIEW intent on its F-Droid URL, wrapped in a one-element list for tryStart.
            TextButton(
                onClick = {
                    tryStart(
                        context,
                        listOf(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://f-droid.org/packages/nodomain.freeyourgadget.gadgetbridge/")
                            )
                        )
                    )
                }
            ) {
                Text("Gadgetbridge")
            }
        } else {
            // Reading checking.value inside the composable makes the rows recompose whenever that
            // state changes. Every row gets the same flag.
            installed.forEach { status ->
                AppRow(context, collector, status, checking.value)
            }
        }
    }
}
