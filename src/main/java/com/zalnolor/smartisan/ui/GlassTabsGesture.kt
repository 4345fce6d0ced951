/*
 * Handles one gesture on the glass tab bar, from the first finger down to the last one up. A press
 * springs the shared press value in and, on release, out again. Once the finger has moved more
 * than the touch slop the gesture becomes a drag: the settle animation is cancelled and pos
 * follows the finger, one slot per slot width, from the slot the pill stood on at the down. The
 * release of a drag snaps to the nearest slot through GlassTabsPointerHandler.end. A tap is left
 * to the tab's own click, so it takes the same settle path as a page change from outside.
 */
package com.zalnolor.smartisan.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class GlassTabsGesture(
    private val scope: CoroutineScope,
    private val touchSlop: Float,
    /** Horizontal travel since the down, in pixels. */
    private val dragging: Ref.FloatRef,
    /** The slot the pill stood on at the down. */
    private val downSlot: Ref.IntRef,
    private val view: View,
    private val slotPx: Float,
    private val last: Int,
    private val pressPosDelegate: MutableState<Offset>,
    private val press: Animatable<Float, AnimationVector1D>,
    private val pressSpec: SpringSpec<Float>,
    private val posDelegate: MutableFloatState,
    private val targetDelegate: MutableIntState,
    private val draggingDelegate: MutableState<Boolean>,
    private val settleTickDelegate: MutableIntState,
    private val settleJobDelegate: MutableState<Job?>,
) : suspend (AwaitPointerEventScope) -> Unit {
    override suspend fun invoke(pointer: AwaitPointerEventScope) = gesture(pointer)

    private val gesture: suspend AwaitPointerEventScope.() -> Unit = {
        val down = awaitFirstDown(requireUnconsumed = false)
        pressPosDelegate.value = down.position
        dragging.element = 0f
        downSlot.element = round(posDelegate.floatValue).toInt().coerceIn(0, last)
        scope.launch(block = GlassTabsPressInLambda(press, pressSpec))
        do {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.pressed) {
                pressPosDelegate.value = change.position
                dragging.element += change.positionChange().x
                if (!draggingDelegate.value && abs(dragging.element) > touchSlop) {
                    // The drag takes over from any settle still running.
                    draggingDelegate.value = true
                    settleJobDelegate.value?.cancel()
                }
                if (draggingDelegate.value) {
                    val pos = (downSlot.element + dragging.element / slotPx).coerceIn(0f, last.toFloat())
                    if (round(pos) != round(posDelegate.floatValue)) {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                    posDelegate.floatValue = pos
                    // Consumed moves also cancel the tab's own tap.
                    change.consume()
                }
            }
        } while (change.pressed)
        if (draggingDelegate.value) {
            GlassTabsPointerHandler.end(last, posDelegate, targetDelegate, draggingDelegate, settleTickDelegate)
        }
        scope.launch(block = GlassTabsPressOutLambda(press, pressSpec))
    }
}
