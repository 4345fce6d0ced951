/*
 * Update tests run against ReleaseServer on loopback. serve starts it with a version and the
 * temporary APK and sets ReleaseEndpoint.url, so it has to run before launch. The @After hook
 * stops the server and deletes the file. The tests cover checking through the CHECK_UPDATE action,
 * downloading and the install-permission gate, an equal version, failure and retry on the same
 * port, and saving to Downloads. A pure test covers isNewerVersion.
 */
package com.zalnolor.smartisan

import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalnolor.smartisan.data.ReleaseEndpoint
import com.zalnolor.smartisan.data.isNewerVersion
import java.nio.file.Files
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import release.ReleaseServer

/** The update flow against the stand-in release server; the app's versionName is 1.0.0. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class UpdateTest {
    @get:Rule val app = AppRule(StandardTestDispatcher())
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The APK holds 200,000 bytes, each i.toByte(), so the values cycle every 256; the download
     * test compares the downloaded file against this size.
     */
    private val apk = Files.createTempFile("release", ".apk").also { Files.write(it, ByteArray(200_000) { i -> i.toByte() }) }
    /**
     * The server is null until serve runs, so stop still works for a test that never started one.
     */
    private var server: ReleaseServer? = null

    /**
     * Port 0 lets the server take a free port; an explicit port restarts it at the address the app
     * already used.
     */
    private fun serve(version: String, port: Int = 0) {
        server = ReleaseServer.start(port, version, apk)
        // The URL is set on the shared ReleaseEndpoint object, so each serve overwrites the value
        // left by earlier tests.
        ReleaseEndpoint.url = "http://localhost:${server!!.port()}/release.json"
    }

    @After fun stop() {
        server?.stop()
        Files.deleteIfExists(apk)
    }

    private fun click(text: String) {
        app.compose.onNodeWithText(text).performClick()
        app.advance()
    }

    @Test fun checkUpdateActionDownloadsAndStartsInstaller() {
        serve("1.1.0")
        app.launch("com.zalnolor.smartisan.action.CHECK_UPDATE")
        app.until("release") { app.has("发现新版本 v1.1.0") }
        click("下载并安装")
        app.until("download") { app.has("下载完成") }
        val downloaded = java.io.File(context.cacheDir, "update.apk")
        // The file in cacheDir must match the served size byte for byte, 200,000 here.
        assertEquals(Files.size(apk), downloaded.length())

        // Unknown sources not yet allowed: the settings page opens and the dialog stays.
        click("立即安装")
        // The first started activity must be the unknown-sources settings page, because installs
        // are not yet allowed.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)
        assertEquals("请允许「安装未知应用」后再次点击安装", ShadowToast.getTextOfLatestToast())
        // Once installs are allowed, the same button has to start the installer instead of the
        // settings page.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        click("立即安装")
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // After the installer starts, the download-finished text must be gone.
        assertFalse(app.has("下载完成"))
    }

    @Test fun equalVersionIsUpToDate() {
        serve("1.0.0")
        app.launch()
        app.tab("我的")
        click("检查更新")
        app.until("answer") { app.has("已是最新版本") }
    }

    @Test fun unreachableServerFailsAndRetryChecksAgain() {
        serve("1.1.0")
        val port = server!!.port()
        // The port is read before stopping, so the check hits a closed port and fails.
        server!!.stop()
        app.launch("com.zalnolor.smartisan.action.CHECK_UPDATE")
        app.until("failure") { app.has("检查更新失败") }
        // The server restarts on the same port, so the retry reaches a live server at an unchanged
        // address.
        serve("1.1.0", port)
        click("重试")
        app.until("release") { app.has("发现新版本 v1.1.0") }
    }

    @Test fun saveLatestWritesApkToDownloads() {
        serve("1.2.0")
        app.launch()
        app.tab("我的")
        // A second tap while the release info is still being fetched starts no second download.
        app.compose.onNodeWithText("保存最新安装包").performClick()
        click("保存最新安装包")
        app.until("save toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存到 Download 目录", ShadowToast.getTextOfLatestToast())
        // single() fails on zero or several inserts, proving only one save happened.
        val row = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.uri)
        // The file name embeds the served version: 1.2.0 gives SmartisanOS-IconPack-1.2.0.apk.
        assertEquals("SmartisanOS-IconPack-1.2.0.apk", row.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
    }

    @Test fun versionsCompareByNumericParts() {
        // Parts compare as numbers, so 10 > 9 makes 1.10 newer even though the string "1.10" sorts
        // before "1.9".
        assertTrue(isNewerVersion("1.10", "1.9"))
        assertFalse(isNewerVersion("1.0.0", "1.0.0"))
        // A missing part counts as lower here: 1.0.1 beats 1.0, while 1.0 against 1.0.0 is not
        // newer.
        assertTrue(isNewerVersion("1.0.1", "1.0"))
        assertFalse(isNewerVersion("1.0", "1.0.0"))
    }
}
