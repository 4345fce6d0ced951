package com.zalnolor.smartisan

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** Starts MainActivity as the launcher would (optionally with an action) on a paused clock. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class AppRule(effects: CoroutineContext = EmptyCoroutineContext) : TestRule {
    // StandardTestDispatcher() as effects makes coroutines resume on the test thread after IO work,
    // as they resume on the main thread in the app (toasts need that thread's looper).
    val compose: ComposeTestRule = createEmptyComposeRule(effectContext = effects)
    var scenario: ActivityScenario<MainActivity>? = null

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(compose).around(object : ExternalResource() {
            override fun after() { scenario?.close() }
        }).apply(base, description)

    /** Launches MainActivity with [action]; with [pastSplash] the 2 s splash and its fade are run out. */
    fun launch(action: String? = null, pastSplash: Boolean = true): ComposeTestRule {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (action != null) intent.action = action
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(intent)
        compose.mainClock.advanceTimeBy(100)
        if (pastSplash) compose.mainClock.advanceTimeBy(2500)
        return compose
    }

    /** Lets animations and coroutines run for [ms] milliseconds of the paused clock. */
    fun advance(ms: Long = 500) = compose.mainClock.advanceTimeBy(ms)

    /** Runs the clock until [done] holds, while background (IO) work goes on; fails after ~20 s. */
    fun until(what: String, done: () -> Boolean) {
        repeat(400) {
            advance(100)
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Taps the tab with [label] and lets the page fade in. */
    fun tab(label: String) {
        compose.onNodeWithContentDescription(label).performClick()
        advance()
    }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
