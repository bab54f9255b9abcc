package live.retrieve.android.collectors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import live.retrieve.android.RetrieveApp
import live.retrieve.android.log.AppLog

/**
 * Коллекторы приложения и периодический проход по ним (тик службы, watchdog, ручной запуск).
 * Usage и Wi-Fi/Bluetooth здесь нет: их переключатели — только сохранённые флаги.
 */
class CollectorCoordinator(private val app: RetrieveApp) {

    /**
     * deviceId does not change once stored, so it is read from the settings once, on first use
     * (the collectors call it off the main thread).
     */
    private val deviceId: String by lazy { runBlocking(Dispatchers.IO) { app.settings.get().deviceId } }

    val activity = ActivityRecognitionCollector(app)
    val health = HealthConnectCollector(app) { deviceId }
    val location = LocationPlacesCollector(app) { deviceId }
    val gadgetbridge = GadgetbridgeSync(app)

    /**
     * Места по последней известной позиции; при [full] ещё Gadgetbridge и Health Connect.
     * Пока сервер отключил устройство (remoteDisabled), ничего не делает.
     */
    suspend fun collectPeriodic(reason: String, full: Boolean) {
        val s = app.settings.get()
        if (s.remoteDisabled) return
        var places = 0
        if (s.collectLocation) {
            location.refreshLabelCache()
            val facts = location.peek()
            if (facts.isNotEmpty()) app.factQueue.enqueue(facts)
            places = facts.size
        }
        var healthCount = 0
        if (full && s.collectHealth) {
            // Asks the bracelet app to pull fresh data first, so Health Connect has it to read.
            if (gadgetbridge.due()) gadgetbridge.syncNow()
            healthCount = health.sync(s.wearableOff, persist = { samples, facts ->
                if (samples.isNotEmpty()) app.database.healthSampleDao().upsertAll(samples)
                if (facts.isNotEmpty()) app.factQueue.enqueue(facts)
            })
        }
        AppLog.i("COLLECT", "$reason: места — $places, здоровье — $healthCount")
    }
}
