/*
 * Installs pointer input for the glass tab bar. It turns the slot width into pixels and reads the
 * touch slop, then runs a gesture loop with GlassTabsGesture. That handler receives all the shared
 * Compose state. The companion ends a drag: it snaps the fractional position to a slot index,
 * clears the dragging flag, then bumps a tick counter that observers can react to.
 */
package com.zalnolor.smartisan.ui

import android.view.View

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

import kotlin.math.round
import kotlin.ranges.coerceIn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import kotlin.jvm.internal.Ref

/**
 * Pointer input for the glass tab bar; every gesture is handled by [GlassTabsGesture].
 */
internal class GlassTabsPointerHandler(private val slot: Dp, private val scope: CoroutineScope, private val view: View, private val last: Int, private val pressPos: MutableState<Offset>, private val press: Animatable<Float, AnimationVector1D>, private val pressSpec: SpringSpec<Float>, private val pos: MutableFloatState, private val target: MutableIntState, private val isDragging: MutableState<Boolean>, private val settleTick: MutableIntState, private val settleJob: MutableState<Job?>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val slotPx = slot.toPx()
        val touchSlop = viewConfiguration.touchSlop
        // These refs are made once per block and reused by every gesture in the loop. Their values
        // carry from one gesture to the next unless the gesture handler resets them.
        val dragX = Ref.FloatRef()
        val downSlot = Ref.IntRef()
        awaitEachGesture(GlassTabsGesture(scope, touchSlop, dragX, downSlot, view, slotPx, last, pressPos, press, pressSpec, pos, target, isDragging, settleTick, settleJob))
    }
    companion object {
        /**
         * Incrementing instead of setting a flag makes every call a distinct state change, even
         * when calls repeat.
         */
        internal fun settle(settleTick: MutableIntState) { settleTick.intValue = settleTick.intValue + 1 }
        /** Snaps the target to the nearest slot, ends the drag and triggers a settle. */
        internal fun end(last: Int, pos: MutableFloatState, target: MutableIntState, isDragging: MutableState<Boolean>, settleTick: MutableIntState) {
            // Ties round to even. Position 1.5 or 2.5 both give 2, and 2.6 gives 3, which clamps
            // to 2 when last is 2.
            target.intValue = round(pos.floatValue).toInt().coerceIn(0, last)
            // The target is written before dragging is cleared and the tick bumped. Anything
            // reacting to those changes therefore already sees the new target.
            isDragging.value = false
            settle(settleTick)
        }
    }
}
