/*
 * Launch tests for the first screen, driven through AppRule. One test compares the semantics tree
 * before and after the splash and checks that the four tabs and every IconIndex name are shown
 * with the Icons tab selected. The other launches with the WALLPAPER intent action and expects the
 * Wallpaper tab selected and the icon names absent.
 */
package com.zalnolor.smartisan

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.zalnolor.smartisan.data.IconIndex
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = AppRule()

    /** The README's start command: launches MainActivity and prints what the first screen shows. */
    @Test fun splashThenIconsPageAndTabs() {
        // pastSplash = false is passed so this first tree is printed while the splash is still
        // present, which the line-count comparison below relies on.
        val ui = app.launch(pastSplash = false)
        val duringSplash = ui.onRoot(useUnmergedTree = true).printToString()
        // The second snapshot is taken only after this advance, and the comparison needs the
        // splash gone by then.
        app.advance(2500)
        val first = ui.onRoot(useUnmergedTree = true).printToString()
        println(first)
        // The splash overlay is the last child of the root until its fade ends.
        assertTrue(duringSplash.lines().size > first.lines().size)
        for (tab in listOf("图标", "壁纸", "适配", "我的")) ui.onNodeWithContentDescription(tab).assertIsDisplayed()
        ui.onNodeWithContentDescription("图标").assertIsSelected()
        // Every IconIndex name must be displayed at once, so the whole list has to be visible on
        // the first screen without scrolling.
        for (name in IconIndex.names) ui.onNodeWithText(name).assertIsDisplayed()
    }

    @Test fun wallpaperActionOpensWallpaperPage() {
        val ui = app.launch("com.zalnolor.smartisan.action.WALLPAPER")
        ui.onNodeWithContentDescription("壁纸").assertIsSelected()
        // The first icon name must be absent, so the action shows a page other than the Icons
        // page.
        assertTrue(app.has(IconIndex.names[0]).not())
    }
}
