/*
 * Exercises the requests page, which lists installed launcher apps and sends a chosen few of them.
 * install registers fake launcher activities in Robolectric's package manager, and it must run
 * before openRequests launches the app. openRequests opens the tab and runs the clock until the
 * loading text is gone. tap clicks a label and then advances the clock. The qualifier gives a
 * 360dp by 1400dp screen for the list.
 */
package com.zalnolor.smartisan

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class RequestTest {
    @get:Rule val app = AppRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Registers a launcher activity "$pkg.Main" labelled [label], as an installed app would. */
    private fun install(pkg: String, label: String) {
        val activity = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.Main"
            nonLocalizedLabel = label
            exported = true
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        val pm = shadowOf(context.packageManager)
        // Adding the activity alone is not enough: a query for launcher apps also needs the
        // MAIN/LAUNCHER filter registered below.
        pm.addOrUpdateActivity(activity)
        pm.addIntentFilterForActivity(
            ComponentName(pkg, activity.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun openRequests() {
        app.launch()
        app.tab("适配")
        app.until("apps") { !app.has("正在加载应用…") }
    }

    @Test fun listsAppsSortedAndSendsSelection() {
        // The apps are installed out of order, and one label is lowercase.
        install("org.example.charlie", "Charlie")
        install("com.android.camera2", "Camera")
        install("org.example.alpha", "alpha")
        openRequests()
        // Row tops are read in the expected order. If the rows were sorted by plain code points,
        // uppercase "Camera" and "Charlie" would come before "alpha", and this equality would
        // fail.
        val tops = listOf("alpha", "Camera", "Charlie").map {
            app.compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(tops.sorted(), tops)
        // com.android.camera2 is the second package of an IconIndex entry: adapted, so not counted.
        assertTrue(app.has("只显未适配 · 2"))

        // Tapping the adapted Camera row selects nothing, so no send button with a count appears.
        tap("Camera")
        assertFalse(app.has("发送适配申请（", substring = true))
        tap("alpha")
        tap("Charlie")
        // The send button's label carries the count of selected apps, here 2.
        app.compose.onNodeWithText("发送适配申请（2", substring = true).performClick()
        // The app starts a chooser, and the shared text sits in EXTRA_TEXT of the intent wrapped
        // inside it.
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each entry is numbered from 1 and joins label, package and activity name with nothing
        // between them. alpha comes first and Charlie second, as in the list.
        assertTrue(text, "1. alphaorg.example.alphaorg.example.alpha.Main" in text)
        assertTrue(text, "2. Charlieorg.example.charlieorg.example.charlie.Main" in text)
    }

    @Test fun sixthSelectionIsRefused() {
        // With six installed apps, the sixth tap is refused with a toast and the count stays at 5.
        for (i in 1..6) install("org.example.a$i", "A$i")
        openRequests()
        for (i in 1..6) tap("A$i")
        assertEquals("一次最多勾选 5 个应用", ShadowToast.getTextOfLatestToast())
        assertTrue(app.has("发送适配申请（5", substring = true))
    }

    private fun tap(label: String) {
        app.compose.onNodeWithText(label).performClick()
        app.advance()
    }
}
