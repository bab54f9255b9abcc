/*
 * Exercises ApiClient's pair and update calls against a MockWebServer that answers in enqueue
 * order, and PairRequest.fromUri's parsing of pair links. The pair test previews a code, claims
 * it, then claims it again to get the server's error text. The update test runs two version
 * checks, then downloads the same archive three times: once refused for its checksum, once for its
 * version, and once passed to the installer.
 */
package live.retrieve.android

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import live.retrieve.android.ui.PairRequest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ApiClient's pair and update calls against MockWebServer, and the pair link parsing. */
@RunWith(RobolectricTestRunner::class)
class PairAndUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<RetrieveApp>()
    private val server = MockWebServer()
    /**
     * The trailing slash is trimmed because the client appends paths that start with one.
     */
    private val base get() = server.url("/").toString().trimEnd('/')

    @After fun tearDown() = server.shutdown()

    @Test fun previewAndClaimThenUsedCodeFailsWithServerText() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"account":"anna@example.org"}"""))
        server.enqueue(MockResponse().setBody("""{"token":"dev-token","name":"Pixel","account":"anna@example.org"}"""))
        // The third response is a 410 whose error text the failed claim must return as its
        // message.
        server.enqueue(MockResponse().setResponseCode(410).setBody("""{"error":"код уже использован"}"""))

        val preview = app.apiClient.previewPair(base, "ABCD2345")
        assertTrue(preview.ok)
        assertEquals("anna@example.org", preview.account)
        // takeRequest returns requests in arrival order, so each check matches the call just made.
        assertEquals("/api/devices/pair/ABCD2345", server.takeRequest().path)

        val claim = app.apiClient.claimPair(base, "ABCD2345", null, "Pixel 8")
        assertEquals(listOf(true, "dev-token", "Pixel", "anna@example.org"), listOf(claim.ok, claim.token, claim.name, claim.account))
        val body = server.takeRequest().let { assertEquals("/api/devices/pair/claim", it.path); JSONObject(it.body.readUtf8()) }
        assertEquals("ABCD2345", body.getString("code"))
        assertEquals("Pixel 8", body.getString("model"))
        // A null name leaves the name key out of the claim body rather than sending null.
        assertFalse(body.has("name"))

        val used = app.apiClient.claimPair(base, "ABCD2345", "Телефон", "Pixel 8")
        assertFalse(used.ok)
        assertEquals("код уже использован", used.message)
    }

    @Test fun pairLinkParsing() {
        // A lower-case code comes back upper-case.
        assertEquals(PairRequest("http://127.0.0.1:8080", "ABCD2345"),
            PairRequest.fromUri(Uri.parse("retrieve://pair?code=abcd2345&server=http://127.0.0.1:8080")))
        // A three-character code yields null rather than a request.
        assertNull(PairRequest.fromUri(Uri.parse("retrieve://pair?code=abc&server=http://127.0.0.1:8080")))
        // For an https link the server is the link's own scheme and host, the server parameter is
        // ignored, and the dash in the code is dropped.
        assertEquals(PairRequest("https://retrieve.example", "ABCD2345"),
            PairRequest.fromUri(Uri.parse("https://retrieve.example/pair?code=abcd-2345&server=http://evil.example")))
    }

    @Test fun updateInstallsANewerArchiveRefusesBadChecksumAndOlderVersion() = runBlocking {
        app.settings.setApiBaseUrl(base)
        val apk = "APK bytes".toByteArray()
        // Upper-case hex of the archive's SHA-256, sent as the checksum in the first update
        // response.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
        server.enqueue(MockResponse().setBody("""{"versionCode":407856,"versionName":"0.3.284","downloadUrl":"${server.url("/apk")}","sha256":"$sha"}"""))
        server.enqueue(MockResponse().setBody("""{"versionCode":407855,"versionName":"0.3.283.0535"}"""))
        // Three archive bodies serve the three downloads below: the checksum refusal, the version
        // refusal and the install.
        repeat(3) { server.enqueue(MockResponse().setBody(Buffer().write(apk))) }

        // 407856 is above 407855, so the first check reports an update; the second response
        // carries 407855, which is not above it, so hasUpdate is false.
        val info = app.apiClient.checkForUpdates(407855)!!
        assertTrue(info.hasUpdate)
        assertFalse(app.apiClient.checkForUpdates(407855)!!.hasUpdate)

        val status = mutableListOf<String>()
        // "ab" repeated 32 times is 64 well-formed hex characters that do not match the archive's
        // digest, so the download returns null and the last status is the checksum message.
        assertNull(app.apiClient.downloadApk(app, info.copy(sha256 = "ab".repeat(32))) { status += it })
        assertEquals("Контрольная сумма не совпадает", status.last())
        // Robolectric reads no APK: the archive's package and version are registered for the download path.
        val download = File(app.cacheDir, "updates/retrieve-update.apk")
        fun archive(version: Long) = shadowOf(app.packageManager)
            .setPackageArchiveInfo(download.absolutePath, PackageInfo().apply { packageName = app.packageName; longVersionCode = version })
        // With the archive reporting 407855, the download is refused with that version in the
        // status, the file is removed and no installer starts.
        archive(407855)
        assertNull(app.apiClient.downloadApk(app, info) { status += it })
        assertEquals("В архиве не более новая версия (407855)", status.last())
        assertFalse(download.exists())
        assertNull(shadowOf(app).nextStartedActivity)

        // Reporting 407856 lets the download return the file, and installApk opens it through the
        // file provider as a package archive.
        archive(407856)
        app.apiClient.installApk(app, app.apiClient.downloadApk(app, info) { status += it }!!)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(
            listOf(Intent.ACTION_VIEW, "content://live.retrieve.android.fileprovider/updates/retrieve-update.apk", "application/vnd.android.package-archive"),
            listOf(installer.action, installer.dataString, installer.type),
        )
        // Two checks and three downloads make five requests; the fifth is a download, at /apk.
        assertEquals("/apk", server.run { repeat(4) { takeRequest() }; takeRequest().path })
    }
}
