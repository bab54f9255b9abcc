package live.retrieve.android.ui

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Запрос на привязку устройства. Здесь — только приём, нормализация и безопасное
 * отображение.
 */
data class PairRequest(val server: String, val code: String) {
    val host: String get() = runCatching { Uri.parse(server).host }.getOrNull() ?: server

    companion object {
        /** Запрос, ожидающий подтверждения. */
        val pending = MutableStateFlow<PairRequest?>(null)

        /** Верхний регистр, только A–Z/0–9, до 8 символов. */
        fun normalizeCode(raw: String): String =
            raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(8)

        /** Принимаем только https или http на localhost/локальные адреса; возвращает схему и authority. */
        fun safeServer(raw: String?): String? {
            val trimmed = raw?.trim() ?: return null
            val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
            val host = uri.host ?: return null
            val dev = host == "localhost" || host.startsWith("10.") || host.startsWith("192.168.") || host.startsWith("127.")
            val ok = uri.scheme == "https" || (uri.scheme == "http" && dev)
            return if (ok) "${uri.scheme}://${uri.authority}" else null
        }

        /** Разбирает ссылку привязки (`retrieve://pair` или https-путь `/pair`) в запрос. */
        fun fromUri(uri: Uri?): PairRequest? {
            uri ?: return null
            val isPair = (uri.scheme == "retrieve" && uri.host == "pair") ||
                (uri.scheme == "https" && uri.path == "/pair")
            if (!isPair) return null
            val code = normalizeCode(uri.getQueryParameter("code") ?: "")
            if (code.length != 8) return null
            val server = safeServer(uri.getQueryParameter("server"))
                ?: if (uri.scheme == "https") "https://${uri.host}" else "https://server.example"
            return PairRequest(server, code)
        }
    }
}
