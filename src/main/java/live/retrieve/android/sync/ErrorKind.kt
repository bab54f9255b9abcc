package live.retrieve.android.sync

/** Вид ошибки синхронизации: токен отклонён, нет связи, ошибка сервера (5xx), запрос отклонён. */
enum class ErrorKind { AUTH, NETWORK, SERVER, CLIENT }
