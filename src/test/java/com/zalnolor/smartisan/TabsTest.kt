/*
 * Tab tests: tapping a tab, dragging from the first tab slot to the third, and leaving the Icons
 * page to check that its search text is dropped. The searchIcons helper launches the app itself,
 * so a test that calls it must not call launch first.
 */
package com.zalnolor.smartisan

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule val app = AppRule()

    @Test fun tapOpensWallpaperGallery() {
        val ui = app.launch()
        app.tab("壁纸")
        ui.onNodeWithContentDescription("壁纸").assertIsSelected()
        // The cards are awaited with until rather than asserted at once, because they may appear
        // only after the tab switch.
        app.until("wallpaper cards") { ui.onAllNodes(androidx.compose.ui.test.hasContentDescription("森林湖泊")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun dragFromFirstToThirdSlotEndsOnRequests() {
        val ui = app.launch()
        // The slot centres are read from semantics bounds, so the drag path follows the real
        // layout instead of fixed coordinates.
        val from = ui.onNodeWithContentDescription("图标").fetchSemanticsNode().boundsInRoot.center
        val to = ui.onNodeWithContentDescription("适配").fetchSemanticsNode().boundsInRoot.center
        ui.onRoot().performTouchInput {
            down(from)
            // Step i moves to from + (to - from) * i/10, 16 ms apart, so i = 5 is the midpoint and
            // i = 10 lands on the third slot before up().
            for (i in 1..10) { moveTo(from + (to - from) * (i / 10f)); advanceEventTime(16) }
            up()
        }
        // Time is advanced before the check so the selection after release has settled.
        app.advance(1500)
        ui.onNodeWithContentDescription("适配").assertIsSelected()
        // substring = true lets the hint match inside a longer text.
        assertTrue(app.has("勾选需要适配的应用", substring = true))
    }

    @Test fun pageChangeClearsIconSearch() {
        // No launch here, because searchIcons already launches.
        searchIcons(app, "camera")
        assertTrue(app.has("camera"))
        app.tab("壁纸")
        app.tab("图标")
        assertFalse(app.has("camera"))
    }
}

/** Starts the app, taps the search glyph of the bar at the top of the Icons page and types [query]. */
fun searchIcons(app: AppRule, query: String) {
    app.launch()
    // The glyph is the first clickable node whose top is above 100 in root coordinates; another
    // clickable higher up would be picked instead, and none makes first throw.
    val glyph = app.compose.onAllNodes(androidx.compose.ui.test.hasClickAction()).fetchSemanticsNodes()
        .first { it.boundsInRoot.top < 100f }
    app.compose.onRoot().performTouchInput { click(glyph.boundsInRoot.center) }
    app.advance()
    // The advance before this gives the text field time to appear after the tap.
    app.compose.onNode(hasSetTextAction()).performTextInput(query)
    app.advance()
}
