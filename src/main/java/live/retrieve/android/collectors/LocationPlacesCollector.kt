package live.retrieve.android.collectors

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.suspendCancellableCoroutine
import live.retrieve.android.RetrieveApp
import live.retrieve.android.data.LocationPointEntity
import live.retrieve.android.data.PlaceLabelEntity
import live.retrieve.android.setup.Perms
import live.retrieve.android.sync.OutgoingFact
import live.retrieve.android.sync.StableId
import live.retrieve.android.sync.millisToIso

/**
 * Сборщик Локация+Места.
 * • Места: ячейки ~165 м; смена места — после удержания кандидата DWELL_MS; при переходе → commute-сегмент.
 * • Метки: из кэша, если есть; иначе нейтрал «место».
 * • Без разрешения на точную локацию — тихо ничего.
 */
class LocationPlacesCollector(private val context: Context, private val deviceId: () -> String) {

  companion object {
    /**
     * 0.0015° of latitude is about 167 m. A longitude cell narrows with cos(lat), to about 83 m at
     * 60°.
     */
    const val CELL = 0.0015                 // ≈165 м
    const val DWELL_MS = 3 * 60_000L        // 3 мин — кандидат должен удержаться, чтобы засчитать смену места
    /**
     * Larger than the cell, so fixes just over the border of a neighbouring cell still count as
     * the current place.
     */
    const val EXIT_RADIUS_M = 250.0         // фикс в этом радиусе от центра текущей ячейки = всё ещё здесь
    // Приём фиксов: устаревшие и грязные — в сторону
    const val MAX_FIX_AGE_MS = 10 * 60_000L  // фикс должен быть свежее 10 мин, иначе в сторону
    const val MAX_ACCURACY_M = 200f          // точность хуже 200 м — грязный фикс, в сторону

    // placeKey → метка (имя). Заполняется refreshLabelCache() и saveLabel().
    val labelCache: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Great-circle distance in metres using the mean Earth radius. A 0.0015° latitude step gives
     * about 167 m.
     */
    fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
      val r = 6_371_000.0
      val dLat = Math.toRadians(lat2 - lat1)
      val dLon = Math.toRadians(lon2 - lon1)
      val a = sin(dLat / 2).let { it * it } + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
      return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }
  }

  private val fused by lazy { LocationServices.getFusedLocationProviderClient(context) }
  private val prefs = context.getSharedPreferences("retrieve_place_state", Context.MODE_PRIVATE)
  val currentPlaceKey: String?
    get() = prefs.getString("cur_key", null)

  fun hasFinePermission(): Boolean = Perms.location(context)

  fun hasBackgroundPermission(): Boolean = Perms.backgroundLocation(context)

  /**
   * Example: 55.7558/0.0015 = 37170.5 rounds to 37171, and 37.6173/0.0015 = 25078.2 rounds to
   * 25078, giving "p_37171_25078". A negative index keeps its '-', so splitting on '_' still
   * works.
   */
  fun placeKey(lat: Double, lon: Double): String = "p_${(lat / CELL).roundToInt()}_${(lon / CELL).roundToInt()}"
  /**
   * Returns null for any key not in the placeKey form. Callers treat null as far away.
   */
  private fun cellCenter(key: String): Pair<Double, Double>? = runCatching {
    val p = key.split('_'); p[1].toInt() * CELL to p[2].toInt() * CELL
  }.getOrNull()

  /** Обрабатывает пакет фиксов по порядку времени. */
  @Synchronized
  fun onLocations(locs: List<Location>): List<OutgoingFact> =
    locs.sortedBy { it.time }.flatMap { onLocation(it) }

  fun toPoint(loc: Location) = LocationPointEntity(
    tMs = loc.time, lat = loc.latitude, lon = loc.longitude,
    acc = if (loc.hasAccuracy()) loc.accuracy else null,
    spd = if (loc.hasSpeed()) loc.speed else null,
    brg = if (loc.hasBearing()) loc.bearing else null,
    alt = if (loc.hasAltitude()) loc.altitude else null,
    prov = loc.provider
  )

  /** Последняя известная позиция → факты мест (как обычный фикс). */
  suspend fun peek(): List<OutgoingFact> {
    if (!hasFinePermission()) return emptyList()
    val loc = currentLocation() ?: return emptyList()
    return onLocations(listOf(loc))
  }

  /**
   * Called only from the synchronized onLocations, so the prefs read-modify-write sequences of one
   * instance do not interleave.
   */
  private fun onLocation(loc: Location): List<OutgoingFact> {
    val now = System.currentTimeMillis()
    // Защита от грязных фиксов: устаревший, точность хуже ~200м (шум),
    // или время из будущего (время телефона сбилось) — такие точки портят места.
    val fixTime = loc.time.takeIf { it in 1L..(now + 60_000) } ?: now
    // A time of zero, or more than one minute ahead, is replaced by now by this point, so such
    // fixes pass the age check.
    if (now - fixTime > MAX_FIX_AGE_MS) return emptyList()              // фикс старше 10 мин — в сторону
    if (loc.hasAccuracy() && loc.accuracy > MAX_ACCURACY_M) return emptyList()   // грязный фикс — в сторону
    val lastFix = prefs.getLong("last_fix", 0L)
    // Equal or older times are dropped, so a replayed or out-of-order batch emits nothing twice.
    if (fixTime <= lastFix) return emptyList()                          // заход не новее последнего — не повторять
    val deviceId = deviceId()
    val key = placeKey(loc.latitude, loc.longitude)
    val cur = currentPlaceKey
    val out = mutableListOf<OutgoingFact>()
    // This editor carries last_fix. Every branch below must apply it, or the duplicate check loses
    // this fix.
    val e = prefs.edit().putLong("last_fix", fixTime)

    if (cur == null) { // первая ячейка — места ещё нет; сразу входим в неё
      // The first place starts as a zero-length stay at this fix.
      e.putString("cur_key", key).putLong("cur_enter", fixTime).putLong("cur_last_inside", fixTime).remove("cand_key").apply()
      out += stayFact(deviceId, key, fixTime, fixTime)
      return out
    }

    // Гистерезис: ещё ТУТ = та же ячейка либо фикс в радиусе EXIT_RADIUS_M от центра текущей ячейки.
    // Это продлевает место (cur_last_inside) и сбрасывает кандидата. Иначе фикс — кандидат на смену места.
    val sameKey = key == cur
    val curCenter = cellCenter(cur)
    val farAway = if (curCenter != null)
      haversineM(curCenter.first, curCenter.second, loc.latitude, loc.longitude) > EXIT_RADIUS_M else true
    if (sameKey || !farAway) { // ещё тут — кандидата сбрасываем
      e.putLong("cur_last_inside", fixTime).remove("cand_key").remove("cand_since").apply()
      // Продление уже записанной stay-строки: идемпотентная перезапись (та же id).
      out += stayFact(deviceId, cur, prefs.getLong("cur_enter", fixTime), fixTime)
      return out
    }

    // Фикс за EXIT_RADIUS_M — КАНДИДАТ-смена: должен удержаться DWELL_MS.
    val candKey = prefs.getString("cand_key", null)
    // Defaults to this fix when no candidate is stored.
    val candSince = prefs.getLong("cand_since", fixTime)
    val candAnchor = candKey?.let { cellCenter(it) }
    // A candidate is replaced only if this fix is in another cell and over EXIT_RADIUS_M from the
    // candidate's centre. Otherwise the fix counts toward the existing candidate.
    val isNewCand = candKey != null && candKey != key && (candAnchor == null
      || haversineM(candAnchor.first, candAnchor.second, loc.latitude, loc.longitude) > EXIT_RADIUS_M)
    if (candKey != null && !isNewCand) {
      // Example: candidate since 10:00 and fix at 10:03 confirms the move. A fix at 10:02 keeps
      // waiting.
      if (fixTime - candSince >= DWELL_MS) {
        // подтверждён выход: пишем stay ушедшего места, commute старое→кандидат, входим в кандидата
        val curEnter = prefs.getLong("cur_enter", fixTime)
        val curLastIn = prefs.getLong("cur_last_inside", curEnter)
        // The old stay ends at the last fix inside it, not at now.
        out += stayFact(deviceId, cur, curEnter, curLastIn)
        // commute-сегмент между местами — от 1 мин, короче не пишется
        if (candSince - curLastIn >= 60_000L) {
          // The id depends on device, old key and departure time, so the same transition yields
          // the same id.
          val cid = StableId.of("commute", deviceId, cur, curLastIn)
          val fromLabel = labelOr(cur); val toLabel = labelOr(candKey)
          out += OutgoingFact("place", "commute",
            title = "Перемещение: $fromLabel → $toLabel", detail = "между местами",
            startedAt = millisToIso(curLastIn), endedAt = millisToIso(candSince), confidence = 0.65,
            payload = mapOf("kind" to "commute_segment", "fromPlaceKey" to cur, "toPlaceKey" to candKey),
            id = cid)
        }
        // The new place is entered at candSince, so its stay covers the dwell period.
        e.putString("cur_key", candKey).putLong("cur_enter", candSince).putLong("cur_last_inside", fixTime).remove("cand_key").remove("cand_since").apply()
        out += stayFact(deviceId, candKey, candSince, fixTime)
      } else e.apply() // кандидат копится, но ещё не подтверждён — ждём
      return out
    }
    // новый кандидат (за EXIT_RADIUS_M от текущей)
    e.putString("cand_key", key).putLong("cand_since", fixTime).apply()
    // A new candidate resets the dwell timer and emits no facts.
    return out
  }

  private fun labelOr(key: String): String = labelCache[key]?.takeIf { it.isNotBlank() } ?: "место"

  private fun stayFact(deviceId: String, key: String, from: Long, to: Long): OutgoingFact {
    val label = labelCache[key] ?: ""
    // Matched case-insensitively. An empty or unknown label maps to "other".
    val metric = when (label.lowercase()) { "home", "дом" -> "home"; "work", "работа", "офис" -> "work"; else -> "other" }
    return OutgoingFact("place", metric,
      title = if (label.isNotBlank()) "Место: $label" else "Место ${key.takeLast(9)}",
      detail = "placeKey=$key",
      startedAt = millisToIso(from), endedAt = millisToIso(to), confidence = 0.75,
      payload = mapOf("kind" to "place_stay", "placeKey" to key, "label" to label.ifBlank { null }),
      id = StableId.of("stay", deviceId, key, from))
  }

  // --- последняя известная позиция ---

  @Suppress("MissingPermission")
  private suspend fun currentLocation(): Location? =
    suspendCancellableCoroutine { cont ->
      fused.lastLocation
        .addOnSuccessListener { cont.resume(it) }
        .addOnFailureListener { cont.resume(null) }
    }

  /** Активные обновления (Balanced, 60s, 20m). Возвращает колбэк, null без разрешения или при SecurityException. */
  @Suppress("MissingPermission")
  fun startUpdates(onBatch: (List<Location>) -> Unit): LocationCallback? {
    if (!hasFinePermission()) return null
    // Batching up to 5 minutes means onBatch can receive several fixes at once. onLocations sorts
    // them by time.
    val request = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 60_000L)
      .setMinUpdateIntervalMillis(30_000L).setMinUpdateDistanceMeters(20f).setMaxUpdateDelayMillis(5 * 60_000L).build()
    val callback = object : LocationCallback() {
      override fun onLocationResult(result: LocationResult) { if (result.locations.isNotEmpty()) onBatch(result.locations) }
    }
    try {
      // The callback, and therefore onBatch, runs on the main thread.
      fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
    } catch (e: SecurityException) {
      return null
    }
    return callback
  }

  fun stopUpdates(callback: LocationCallback?) { callback?.let { fused.removeLocationUpdates(it) } }

  suspend fun refreshLabelCache() {
    val all = RetrieveApp.instance.database.placeLabelDao().all()
    // Adds or overwrites entries and never removes stale ones.
    for (l in all) labelCache[l.placeKey] = l.label
  }

  /** Подтвердить свою метку места: сохраняет локально и отправляет на сервер. */
  suspend fun saveLabel(placeKey: String, label: String) {
    val dao = RetrieveApp.instance.database.placeLabelDao()
    // Saved locally before the network call. If confirmPlace fails, the local label and the cache
    // are already updated.
    dao.upsert(PlaceLabelEntity(placeKey, label))
    labelCache[placeKey] = label
    RetrieveApp.instance.apiClient.confirmPlace(placeKey, label)
  }
}
