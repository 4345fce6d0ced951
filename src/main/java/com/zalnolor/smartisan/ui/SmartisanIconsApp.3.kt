/*
 * Draws a small circular progress indicator and provides one-line setters that each store a value
 * into a Compose state holder (MutableState, MutableIntState or MutableFloatState). The setters do
 * no checking, and any composable reading the written state recomposes after the write.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

// Small progress ring: a faint full-circle track plus an arc starting at the top, sized by the clamped progress.
@Composable
internal fun MiniRing(progress: Float, color: Color) {
    // The stroke width is 3dp converted to pixels, and round caps give the progress arc rounded
    // ends.
    Canvas(Modifier.size(16.dp)) { val s = Stroke(3.dp.toPx(), cap = StrokeCap.Round)
        drawArc(color.copy(alpha = 0.25f), 0f, 360f, false, style = s)
        // The arc starts at -90 degrees, which is twelve o'clock. Progress 0.4 sweeps 144 degrees
        // clockwise; values above 1 clamp to a full circle and negatives draw nothing.
        drawArc(color, -90f, 360f * progress.coerceIn(0f, 1f), false, style = s) }
}

private fun setPage(state: MutableState<Page>, page: Page) { state.value = page }
private fun setStringValue(state: MutableState<String>, s: String) { state.value = s }
private fun setStringValueAlt(state: MutableState<String>, s: String) { state.value = s }
/**
 * Null is stored as given.
 */
private fun setIntegerValue(state: MutableState<Int?>, integer: Int?) { state.value = integer }
private fun setIntValue(state: MutableIntState, i: Int) { state.intValue = i }
private fun setUpdateUi(state: MutableState<UpdateUi>, ui: UpdateUi) { state.value = ui }
private fun setFloatStateValue(state: MutableState<Float>, f: Float) { state.value = f }
private fun setJobValue(state: MutableState<Job?>, job: Job?) { state.value = job }
private fun setJobValueAlt(state: MutableState<Job?>, job: Job?) { state.value = job }
/**
 * These setters are internal, so they can be called from elsewhere in the module, unlike the
 * private ones.
 */
internal fun setFloatValue(state: MutableFloatState, f: Float) { state.floatValue = f }
internal fun setIntValueFirst(state: MutableIntState, i: Int) { state.intValue = i }
internal fun setIntValueSecond(state: MutableIntState, i: Int) { state.intValue = i }
private fun setFloatValueFirst(state: MutableFloatState, f: Float) { state.floatValue = f }
private fun setFloatValueSecond(state: MutableFloatState, f: Float) { state.floatValue = f }
/**
 * Passing null only clears the stored reference; the previous Job is not cancelled here.
 */
private fun setJobValueThird(state: MutableState<Job?>, job: Job?) { state.value = job }
