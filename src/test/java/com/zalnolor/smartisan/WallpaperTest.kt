/*
 * One flow on the Wallpaper page: wait for the 静谧蓝 card and tap it to open a preview, then
 * long-press to get the 下载壁纸 dialog. Confirming with 下载 must show a toast and insert exactly one
 * MediaStore image row named after the wallpaper. AppRule is given a StandardTestDispatcher, and
 * the test waits for results with until and advance.
 */
package com.zalnolor.smartisan

import android.provider.MediaStore
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    @get:Rule val app = AppRule(StandardTestDispatcher())

    @Test fun cardOpensPreviewAndLongPressSavesToAlbum() {
        val ui = app.launch()
        app.tab("壁纸")
        // The cards can appear later, so until waits for at least one node with this description.
        app.until("wallpaper cards") { ui.onAllNodesWithContentDescription("静谧蓝").fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodesWithContentDescription("静谧蓝").onFirst().performClick()
        // The preview shows a position counter, and this card is expected to be number 3 of 39.
        app.until("preview") { app.has("3 / 39", substring = true) }

        // Once the preview is open, more than one node carries this description; onLast takes the
        // last one in tree order, which is the preview image.
        ui.onAllNodesWithContentDescription("静谧蓝").onLast().performTouchInput { longClick() }
        // The advance gives the long press time to be recognised and the dialog to be composed.
        app.advance(1000)
        assertTrue(app.has("下载壁纸"))
        ui.onNodeWithText("下载").performClick()
        // The save finishes asynchronously, so the test waits until a toast exists before checking
        // its text.
        app.until("save toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存: 静谧蓝", ShadowToast.getTextOfLatestToast())

        val resolver = ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver
        // single() requires exactly one insert, so one confirmation must produce one saved image.
        val row = shadowOf(resolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        // The display name is the wallpaper name plus .jpg.
        assertEquals("静谧蓝.jpg", row.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
    }
}
