/*
 * Drives the Icons page search through searchIcons and checks both of its outcomes on AppRule's
 * paused clock. A query that matches a package fragment shows an entry, and tapping it puts the
 * first package on the clipboard and toasts it. A query with no match shows the not-found line,
 * and a system back then closes the search field.
 */
package com.zalnolor.smartisan

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IconSearchTest {
    @get:Rule val app = AppRule()

    @Test fun packageFragmentFindsIconAndTapCopiesFirstPackage() {
        searchIcons(app, "camera2")
        // The matcher also needs a click action, so a node that only carries the same text is not
        // picked.
        app.compose.onNode(hasText("相机") and hasClickAction()).performClick()
        app.advance()
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        assertEquals("com.android.camera", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制 com.android.camera", ShadowToast.getTextOfLatestToast())
    }

    @Test fun noMatchShowsNotFoundAndBackCollapses() {
        searchIcons(app, "zzz")
        assertTrue(app.has("没有找到「zzz」"))
        // Back is sent through the activity's OnBackPressedDispatcher, the same path a system back
        // takes. Collapse is then checked by finding no node that accepts text input.
        app.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.advance()
        assertTrue(app.compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
    }
}
