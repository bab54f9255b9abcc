/*
 * Sends the app's data to the server and runs the self-update flow over one shared OkHttp client.
 * The four upload methods read the current settings, return early without a token, build a JSON
 * body that carries the deviceId, and pass it to post. post adds the headers and turns the HTTP
 * outcome into a SyncResult with an ErrorKind. Pairing and APK download are handed to helper
 * functions that receive this instance, and agentConfig, health, confirmPlace and checkForUpdates
 * build their own requests. For updates, checkForUpdates decides whether a newer build exists, and
 * verifyArchive checks a downloaded file against the installed package before installApk passes it
 * to the system installer.
 */
package live.retrieve.android.sync

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.retrieve.android.data.AppSettings
import live.retrieve.android.data.HealthSampleEntity
import live.retrieve.android.data.LocationPointEntity
import live.retrieve.android.data.LogEntity
import live.retrieve.android.data.SettingsRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** HTTP-клиент к серверу API. Добавляет deviceId и токен в заголовки. */
class ApiClient(private val settings: SettingsRepository) {

    /**
     * Shared outcome of sends and checks. ids is filled only by postBatch, and rejected and
     * accepted come from the server's reply. httpCode and kind keep their defaults of 0 and null
     * on paths that don't set them, such as every health and confirmPlace result and the early
     * token check.
     */
    data class SyncResult(val ok: Boolean, val message: String,
                          val ids: List<String> = emptyList(),
                          val httpCode: Int = 0,
                          val kind: ErrorKind? = null,
                          val rejected: Int = 0,
                          val accepted: Int = 0)

    /**
     * Returned by previewPair and filled in by previewPairIo.
     */
    data class PairPreview(val ok: Boolean, val account: String? = null, val message: String = "")

    /**
     * Returned by claimPair and filled in by claimPairIo.
     */
    data class PairClaim(val ok: Boolean, val token: String? = null,
                         val name: String? = null, val account: String? = null,
                         val message: String = "")

    /** 401/403 → токен невалиден; 5xx → сервер; прочее (напр. 400) → ошибка клиента. */
    private fun classify(code: Int): ErrorKind = when (code) {
        /**
         * Maps a failing status to an ErrorKind. For example, 403 gives AUTH, 502 gives SERVER,
         * and 404 or 409 fall through to CLIENT.
         */
        401, 403 -> ErrorKind.AUTH
        in 500..599 -> ErrorKind.SERVER
        else -> ErrorKind.CLIENT
    }

    /**
     * Every request in this class goes through this client. Connecting gives up after 15 s, and
     * reads or writes give up after 30 s without progress.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Changes the builder it is given and returns the same one, so agentConfig can chain on the
     * result while post ignores it. Authorization is added only for a non-blank token.
     */
    private fun authed(b: Request.Builder, cfg: AppSettings): Request.Builder {
        b.header("X-Device-Id", cfg.deviceId)
        if (cfg.apiToken.isNotBlank()) b.header("Authorization", "Bearer ${cfg.apiToken}")
        return b
    }

    /** POST /api/facts/batch → подтверждённые ids. */
    suspend fun postBatch(facts: List<OutgoingFact>, client: JSONObject? = null): SyncResult =
        withContext(Dispatchers.IO) {
            val cfg = settings.get()
            // Returns before any network I/O and tags the result AUTH, the same kind a 401 or 403
            // reply gets.
            if (cfg.apiToken.isBlank()) return@withContext SyncResult(false, "токен не задан",
                kind = ErrorKind.AUTH)

            val json = JSONObject().apply {
                put("deviceId", cfg.deviceId)
                put("facts", JSONArray().apply { facts.forEach { put(it.toJson()) } })
                // The optional client object is sent only when a caller passes one, so the key is
                // otherwise absent.
                if (client != null) put("client", client)
            }

            // body is null when the reply is empty or not JSON, and ids and counts then fall back
            // to empty and 0. A reply of {"ids":["a","b"],"rejected":[{}]} gives accepted 2,
            // rejected 1 and message "ok 2".
            post("${cfg.apiBaseUrl}/api/facts/batch", json, cfg) { body ->
                val ids = mutableListOf<String>()
                body?.optJSONArray("ids")?.let { arr ->
                    for (i in 0 until arr.length()) ids += arr.getString(i)
                }
                val rejected = body?.optJSONArray("rejected")?.length() ?: 0
                SyncResult(true, "ok ${ids.size}", ids,
                    httpCode = 200, rejected = rejected, accepted = ids.size)
            }
        }

    /** POST /api/signals/location. */
    suspend fun postLocation(points: List<LocationPointEntity>,
                             client: JSONObject? = null): SyncResult =
        withContext(Dispatchers.IO) {
            val cfg = settings.get()
            if (cfg.apiToken.isBlank()) return@withContext SyncResult(false, "токен не задан",
                kind = ErrorKind.AUTH)

            // Only non-null optional fields are written, so a point with no accuracy or provider
            // produces an object with just t, lat and lon.
            val arr = JSONArray().apply {
                points.forEach {
                    put(JSONObject().apply {
                        put("t", it.tMs)
                        put("lat", it.lat)
                        put("lon", it.lon)
                        it.acc?.let { v -> put("acc", v) }
                        it.spd?.let { v -> put("spd", v) }
                        it.brg?.let { v -> put("brg", v) }
                        it.alt?.let { v -> put("alt", v) }
                        it.prov?.let { v -> put("prov", v) }
                    })
                }
            }
            val json = JSONObject().apply {
                put("deviceId", cfg.deviceId)
                put("points", arr)
                if (client != null) put("client", client)
            }
            post("${cfg.apiBaseUrl}/api/signals/location", json, cfg) { body ->
                val rejected = body?.optJSONArray("rejected")?.length() ?: 0
                // accepted is whatever count the server reports, defaulting to 0 when the field is
                // missing. It is not derived from the number of points sent.
                val accepted = body?.optInt("accepted") ?: 0
                SyncResult(true, "ok", httpCode = 200, rejected = rejected, accepted = accepted)
            }
        }

    /** POST /api/health/samples. */
    suspend fun postHealth(samples: List<HealthSampleEntity>,
                           origins: List<JSONObject>,
                           client: JSONObject? = null): SyncResult =
        withContext(Dispatchers.IO) {
            val cfg = settings.get()
            if (cfg.apiToken.isBlank()) return@withContext SyncResult(false, "токен не задан",
                kind = ErrorKind.AUTH)

            val arr = JSONArray().apply {
                samples.forEach {
                    put(JSONObject().apply {
                        put("m", it.metric)
                        put("t", it.tMs)
                        it.eMs?.let { e -> put("e", e) }
                        put("v", it.value)
                        // An empty origin is left out of the sample. The top-level origins array
                        // is still sent even when it is empty.
                        if (it.origin.isNotEmpty()) put("o", it.origin)
                    })
                }
            }
            val json = JSONObject().apply {
                put("deviceId", cfg.deviceId)
                put("samples", arr)
                put("origins", JSONArray().apply { origins.forEach { put(it) } })
                if (client != null) put("client", client)
            }
            post("${cfg.apiBaseUrl}/api/health/samples", json, cfg) { body ->
                val rejected = body?.optJSONArray("rejected")?.length() ?: 0
                val accepted = body?.optInt("accepted") ?: 0
                SyncResult(true, "ok", httpCode = 200, rejected = rejected, accepted = accepted)
            }
        }

    /** POST /api/devices/logs. */
    suspend fun postLogs(entries: List<LogEntity>): SyncResult = withContext(Dispatchers.IO) {
        val cfg = settings.get()
        if (cfg.apiToken.isBlank()) return@withContext SyncResult(false, "токен не задан",
            kind = ErrorKind.AUTH)
        val arr = JSONArray().apply {
            entries.forEach {
                put(JSONObject().apply {
                    // Builds the log id from deviceId, row id and timestamp, so device "d1", row 7
                    // at tMs 1000 gives "d1:7:1000", the same string each time that row is sent.
                    put("id", "${cfg.deviceId}:${it.id}:${it.tMs}")
                    put("t", it.tMs); put("level", it.level)
                    put("code", it.code); put("msg", it.msg)
                })
            }
        }
        val json = JSONObject().apply { put("deviceId", cfg.deviceId); put("logs", arr) }
        post("${cfg.apiBaseUrl}/api/devices/logs", json, cfg) { body ->
            SyncResult(true, "ok", httpCode = 200, accepted = body?.optInt("accepted") ?: 0)
        }
    }

    /**
     * Blocks on execute, so callers wrap it in withContext(Dispatchers.IO). The request is built
     * before the try, so only failures during the call and parsing become results.
     */
    private fun post(url: String, body: JSONObject, cfg: AppSettings,
                     onOk: (JSONObject?) -> SyncResult): SyncResult {
        val reqB = Request.Builder().url(url)
        authed(reqB, cfg)
        val req = reqB.post(body.toString().toRequestBody(jsonMedia)).build()
        return try {
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val kind = classify(resp.code)
                    // For AUTH failures the server text is replaced with a fixed message, and for
                    // other statuses the raw snippet is kept.
                    val msg = if (kind == ErrorKind.AUTH) "токен отклонён" else raw.take(160)
                    SyncResult(false, "HTTP ${resp.code}: $msg",
                        httpCode = resp.code, kind = kind)
                } else {
                    // A 2xx reply with an empty or malformed body still counts as success, and
                    // onOk receives null.
                    onOk(runCatching { JSONObject(raw) }.getOrNull())
                }
            }
        } catch (e: IOException) {
            // Timeouts, refused connections and DNS failures are IOExceptions and are reported as
            // NETWORK, with a fallback text when there is no message.
            SyncResult(false, "${e.javaClass.simpleName}: ${e.message ?: "сеть недоступна"}",
                kind = ErrorKind.NETWORK)
        } catch (e: Exception) {
            // Anything else thrown inside the call, such as a JSONException from onOk reading a
            // non-string id, is reported as CLIENT.
            SyncResult(false, "${e.javaClass.simpleName}: ${e.message}", kind = ErrorKind.CLIENT)
        }
    }

    suspend fun previewPair(server: String, code: String): PairPreview =
        withContext(Dispatchers.IO) { previewPairIo(server, code, this@ApiClient) }

    suspend fun claimPair(server: String, code: String, name: String?, model: String): PairClaim =
        withContext(Dispatchers.IO) { claimPairIo(code, model, server, this@ApiClient, name) }

    /** GET /api/agent/config?since. null при неуспехе. */
    suspend fun agentConfig(since: Int): JSONObject? = withContext(Dispatchers.IO) {
        val cfg = settings.get()
        // Returns null without a token. A non-2xx reply, unparsable JSON or any exception also
        // yields null, so callers cannot tell these cases apart.
        if (cfg.apiToken.isBlank()) return@withContext null
        val req = authed(
            Request.Builder().url("${cfg.apiBaseUrl}/api/agent/config?since=$since"), cfg
        ).get().build()
        try {
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                runCatching { JSONObject(r.body?.string().orEmpty()) }.getOrNull()
            }
        } catch (e: Exception) { null }
    }

    /**
     * GET /health — проверка доступности сервера и валидности токена одним запросом.
     * authenticated берём из ответа /health.
     */
    suspend fun health(): SyncResult = withContext(Dispatchers.IO) { healthBlocking() }

    private suspend fun healthBlocking(): SyncResult {
        val cfg = settings.get()
        return try {
            val reqB = Request.Builder().url("${cfg.apiBaseUrl}/health")
                .header("X-Device-Id", cfg.deviceId)
            // The token goes out twice, as a Bearer Authorization header and as X-API-Key, unlike
            // the upload methods, which send only Bearer.
            if (cfg.apiToken.isNotBlank()) {
                reqB.header("Authorization", "Bearer ${cfg.apiToken}")
                reqB.header("X-API-Key", cfg.apiToken)
            }
            val req = reqB.get().build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    SyncResult(false, "HTTP ${resp.code}")
                } else {
                    // Success needs both a 2xx status and "authenticated": true in the body. A
                    // missing field or a non-JSON body counts as not authenticated.
                    val authenticated = runCatching {
                        JSONObject(raw).optBoolean("authenticated", false)
                    }.getOrDefault(false)
                    if (authenticated) SyncResult(true, "API онлайн, токен принят")
                    else SyncResult(false, "сервер доступен, но токен не принят: создайте токен " +
                        "устройства в веб-приложении (Интеграции)")
                }
            }
        } catch (e: Exception) {
            // Failures here carry only a message, so httpCode stays 0 and kind stays null.
            SyncResult(false, e.message ?: "unreachable")
        }
    }

    /** POST /api/places/confirm — подтверждение места. placeKey идёт как есть. */
    suspend fun confirmPlace(placeKey: String, label: String): SyncResult =
        withContext(Dispatchers.IO) { confirmPlaceBlocking(placeKey, label) }

    private suspend fun confirmPlaceBlocking(placeKey: String, label: String): SyncResult {
        val cfg = settings.get()
        return try {
            val json = JSONObject().apply {
                put("placeKey", placeKey); put("label", label)
            }
            val reqB = Request.Builder().url("${cfg.apiBaseUrl}/api/places/confirm")
                .header("X-Device-Id", cfg.deviceId)
            // Unlike the upload methods, there is no early return for a blank token, and the
            // request is sent without auth headers.
            if (cfg.apiToken.isNotBlank()) {
                reqB.header("Authorization", "Bearer ${cfg.apiToken}")
                reqB.header("X-API-Key", cfg.apiToken)
            }
            val req = reqB.post(json.toString().toRequestBody(jsonMedia)).build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) SyncResult(true, "place confirmed")
                else SyncResult(false, "HTTP ${resp.code}")
            }
        } catch (e: Exception) {
            SyncResult(false, e.message ?: "error")
        }
    }

    /**
     * Проверяет обновление на сервере: возвращает признак [AppUpdateInfo.hasUpdate],
     * сравнивая версию при помощи [currentVersionCode].
     */
    suspend fun checkForUpdates(currentVersionCode: Int): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val cfg = settings.get()
        try {
            // No device or auth headers are attached. no-cache asks intermediaries to revalidate
            // rather than serve a stale version record.
            val req = Request.Builder()
                .url("${cfg.apiBaseUrl}/api/app/version")
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val raw = resp.body?.string().orEmpty()
                // A non-JSON body throws here, and the catch below turns that into null, the same
                // as a failed request.
                val json = JSONObject(raw)
                val serverVersionCode = json.optInt("versionCode", 0)
                val serverVersionName = json.optString("versionName", "")
                // optString uses the fallback only when the key is missing or null, so a present
                // but empty downloadUrl stays empty.
                val downloadUrl = json.optString("downloadUrl", "${cfg.apiBaseUrl}/download/retrieve-latest.apk")
                val releaseNotes = json.optString("releaseNotes", "")
                // With server 42 and current 41 this is true. A missing versionCode becomes 0 and
                // is false for any positive current version.
                val hasUpdate = serverVersionCode > currentVersionCode
                AppUpdateInfo(
                    versionCode = serverVersionCode,
                    versionName = serverVersionName,
                    downloadUrl = downloadUrl,
                    releaseNotes = releaseNotes,
                    hasUpdate = hasUpdate,
                    sha256 = json.optString("sha256", "").lowercase(),
                    packageName = json.optString("packageName", "")
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * sha256 is lowercased and packageName is empty when the server omits it.
     */
    data class AppUpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val releaseNotes: String,
        val hasUpdate: Boolean,
        val sha256: String,
        val packageName: String
    )

    /** Скачивает APK, сообщая статус через onStatus. */
    suspend fun downloadApk(
        context: Context,
        info: AppUpdateInfo,
        onStatus: (String) -> Unit
    ): File? = withContext(Dispatchers.IO) {
        /**
         * Returns null or a File as decided by downloadApkIo, with progress text sent through
         * onStatus.
         */
        downloadApkIo(info, onStatus, this@ApiClient, context)
    }

    /**
     * Сверка скачанного APK до установки: имя пакета совпадает с нашим,
     * versionCode строго больше установленного, подпись совпадает.
     * Возвращает текст ошибки или null, если проверка пройдена.
     */
    internal fun verifyArchive(context: Context, apk: File): String? {
        val pm = context.packageManager
        // From API 28, signing certificates are requested so that signingInfo is filled. Older
        // releases use the deprecated signatures field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        // Returns null when the file cannot be parsed as a package, which becomes the "not a valid
        // APK" message.
        val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: return "Файл не является корректным APK"
        if (archive.packageName != context.packageName)
            return "Чужой пакет (${archive.packageName}), установка отменена"
        // Reads the installed copy of this app with the same flags, so both sides expose
        // comparable version and signer data.
        val installed = pm.getPackageInfo(context.packageName, flags)
        val archiveVer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            archive.longVersionCode else archive.versionCode.toLong()
        val installedVer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            installed.longVersionCode else installed.versionCode.toLong()
        // An equal version is rejected too, so archive 41 against installed 41 fails here.
        if (archiveVer <= installedVer)
            return "В архиве не более новая версия (${archiveVer})"

        // Hashes each signer's encoded bytes with SHA-256 into lowercase hex and collects them
        // into a set, so signer order does not affect the comparison.
        fun certs(info: PackageInfo): Set<String> {
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info.signingInfo?.apkContentsSigners?.toList()
            else
                @Suppress("DEPRECATION") info.signatures?.toList()
            return (signers ?: emptyList()).map { sig ->
                MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                    .joinToString("") { byte -> "%02x".format(byte) }
            }.toSet()
        }
        val archiveCerts = certs(archive)
        // Signers are compared only when the archive yields at least one. If it yields none, this
        // step is skipped and the method returns null.
        if (archiveCerts.isNotEmpty() && archiveCerts != certs(installed))
            return "Подпись APK не совпадает с установленным приложением"
        return null
    }

    /** Проверяет, имеет ли приложение право на установку APK из неизвестных источников. */
    fun canInstallPackages(context: Context): Boolean {
        // Reflects the user's per-app "install unknown apps" setting. This PackageManager call
        // exists from API 26.
        return context.packageManager.canRequestPackageInstalls()
    }

    /** Открывает системное окно выдачи прав на установку. */
    fun openInstallPermissionSettings(context: Context) {
        // The package: URI opens the settings page for this app specifically. NEW_TASK is needed
        // when context is not an Activity.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Открывает системный установщик через FileProvider. */
    fun installApk(context: Context, apkFile: File) {
        try {
            val authority = "${context.packageName}.fileprovider"
            // The authority must match a FileProvider declared for this package whose paths cover
            // apkFile. Otherwise getUriForFile throws, and the catch below logs the error.
            val apkUri = FileProvider.getUriForFile(context, authority, apkFile)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK allows starting
                // the activity from a non-Activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e("ApiClient", "Error starting APK installer", e)
        }
    }
}
