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
    private val dragX: Ref.FloatRef,
    /** The slot the pill stood on at the down. */
    private val downSlot: Ref.IntRef,
    private val view: View,
    private val slotPx: Float,
    private val last: Int,
    private val pressPos: MutableState<Offset>,
    private val press: Animatable<Float, AnimationVector1D>,
    private val pressSpec: SpringSpec<Float>,
    private val pos: MutableFloatState,
    private val target: MutableIntState,
    private val isDragging: MutableState<Boolean>,
    private val settleTick: MutableIntState,
    private val settleJob: MutableState<Job?>,
) : suspend (AwaitPointerEventScope) -> Unit {
    override suspend fun invoke(pointer: AwaitPointerEventScope) = gesture(pointer)

    private val gesture: suspend AwaitPointerEventScope.() -> Unit = {
        val down = awaitFirstDown(requireUnconsumed = false)
        pressPos.value = down.position
        dragX.element = 0f
        downSlot.element = round(pos.floatValue).toInt().coerceIn(0, last)
        scope.launch(block = GlassTabsPressInLambda(press, pressSpec))
        do {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.pressed) {
                pressPos.value = change.position
                dragX.element += change.positionChange().x
                if (!isDragging.value && abs(dragX.element) > touchSlop) {
                    // The drag takes over from any settle still running.
                    isDragging.value = true
                    settleJob.value?.cancel()
                }
                if (isDragging.value) {
                    val newPos = (downSlot.element + dragX.element / slotPx).coerceIn(0f, last.toFloat())
                    if (round(newPos) != round(pos.floatValue)) {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                    pos.floatValue = newPos
                    // Consumed moves also cancel the tab's own tap.
                    change.consume()
                }
            }
        } while (change.pressed)
        if (isDragging.value) {
            GlassTabsPointerHandler.end(last, pos, target, isDragging, settleTick)
        }
        scope.launch(block = GlassTabsPressOutLambda(press, pressSpec))
    }
}
