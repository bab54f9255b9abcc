package live.retrieve.android.sync

import org.json.JSONObject

/** Одна запись, готовая к отправке на сервер. */
data class OutgoingFact(
    val source: String,
    val category: String? = null,
    val title: String,
    val detail: String? = null,
    /** "yyyy-MM-dd'T'HH:mm:ss" в зоне устройства. */
    val startedAt: String,
    val endedAt: String? = null,
    val confidence: Double? = null,
    /** Может содержать location; координатные ключи вырезаются в [sanitizePayload]. */
    val payload: Map<String, Any?>? = null,
    /** Опционально: стабильный id. */
    val id: String? = null,
) {
    /**
     * Null optional fields are left out of the JSON rather than written as JSON null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        id?.let { put("id", it) }
        put("source", source)
        category?.let { put("category", it) }
        put("title", title)
        detail?.let { put("detail", it) }
        put("startedAt", startedAt)
        endedAt?.let { put("endedAt", it) }
        confidence?.let { put("confidence", it) }
        // The payload is always sanitized before serialization. Coordinate keys are dropped from
        // this map and from maps nested in it.
        payload?.let { put("payload", JSONObject(sanitizePayload(it))) }
    }

    /**
     * Key matching in sanitizePayload is exact and case-sensitive, so "Lat" stays. Only maps are
     * recursed into; other values, lists included, pass through unchanged.
     */
    companion object {
        /** Ключи location/GPS, которые эмиттер не мог (или забыл) убрать сам. */
        private val SENSITIVE_KEYS = setOf(
            "lat", "lon", "latitude", "longitude", "gps", "coordinates",
            "accuracy", "altitude", "bearing", "speed",
        )

        /**
         * Рекурсивно выбрасывает «координатные» ключи; во вложенных картах остаются
         * только строковые ключи.
         */
        fun sanitizePayload(raw: Map<String, Any?>): Map<String, Any?> =
            raw.filterKeys { it !in SENSITIVE_KEYS }
                .mapValues { (_, v) ->
                    when (v) {
                        is Map<*, *> ->
                            @Suppress("UNCHECKED_CAST")
                            sanitizePayload(v.filterKeys { it is String } as Map<String, Any?>)
                        else -> v
                    }
                }
    }
}
