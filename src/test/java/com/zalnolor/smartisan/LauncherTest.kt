/*
 * Checks the app as a launcher sees it: the static shortcuts declared in the shortcuts XML, and
 * the icon pack found through the themes intent. The elements helper walks a compiled XML resource
 * once and serves both tests. The shortcut test launches each shortcut's action in turn. The
 * second launch runs against a local ReleaseServer, so its update check finds version 1.1.0.
 */
package com.zalnolor.smartisan

import android.content.Intent
import android.content.res.Resources
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.zalnolor.smartisan.data.IconIndex
import com.zalnolor.smartisan.data.ReleaseEndpoint
import java.nio.file.Files
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser
import release.ReleaseServer

/** What a launcher does with the app: its static shortcuts and its icon pack. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @get:Rule val app = AppRule(StandardTestDispatcher())
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The attributes of every [tag] element of the XML resource [id], in order. */
    private fun elements(res: Resources, id: Int, tag: String, ns: String?, vararg names: String): List<List<String?>> {
        val parser = res.getXml(id)
        val found = mutableListOf<List<String?>>()
        // Each start tag named tag adds one list with one entry per requested name, in the same
        // order. An absent attribute comes back as null, so every list has the same length.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == tag) {
                found += names.map { parser.getAttributeValue(ns, it) }
            }
        }
        return found
    }

    @Test fun shortcutsOpenWallpaperAndUpdateCheck() {
        val android = "http://schemas.android.com/apk/res/android"
        val intents = elements(context.resources, R.xml.shortcuts, "intent", android, "action", "targetClass")
        // Index 0 is then used as the wallpaper shortcut and index 1 as the update check, so the
        // order in the XML matters.
        assertEquals(2, intents.size)
        assertTrue(intents.all { it[1] == MainActivity::class.java.name })

        app.launch(intents[0][0])
        app.compose.onNodeWithContentDescription("壁纸").assertIsSelected()
        // AppRule's after() closes only the scenario it holds last, so the first one is closed
        // here before the second launch replaces it.
        app.scenario!!.close()

        // Ten bytes are enough: this test only waits for the version text and never downloads the
        // file.
        val apk = Files.createTempFile("release", ".apk").also { Files.write(it, ByteArray(10)) }
        val server = ReleaseServer.start(0, "1.1.0", apk)
        try {
            // The URL is set before the launch so that the check started by the shortcut reads
            // this server.
            ReleaseEndpoint.url = "http://localhost:${server.port()}/release.json"
            app.launch(intents[1][0])
            app.compose.onNodeWithContentDescription("我的").assertIsSelected()
            app.until("update check") { app.has("发现新版本 v1.1.0") }
        } finally {
            server.stop()
            Files.delete(apk)
        }
    }

    @Test fun launcherResolvesComponentThroughAppfilter() {
        val pm = context.packageManager
        // single() fails unless exactly one activity answers the themes action, and that activity
        // must be MainActivity.
        val pack = pm.queryIntentActivities(Intent("org.adw.launcher.THEMES"), 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, pack.name)

        val res = pm.getResourcesForApplication(pack.packageName)
        val appfilter = res.getIdentifier("appfilter", "xml", pack.packageName)
        // Maps each appfilter component string to its drawable name.
        val items = elements(res, appfilter, "item", null, "component", "drawable").associate { it[0] to it[1] }
        val drawable = items.getValue("ComponentInfo{com.android.settings/com.android.settings.Settings}")
        // The drawable named for the Settings component must resolve to the same resource id as
        // the third entry of IconIndex.icons.
        assertEquals(IconIndex.icons[2], res.getIdentifier(drawable, "drawable", pack.packageName))
    }
}
