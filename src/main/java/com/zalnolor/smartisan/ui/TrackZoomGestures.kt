/*
 * Tracks one pinch gesture, from first touch until every pointer lifts. Each event with two or
 * more pressed pointers and a zoom factor other than 1 updates the shared offset and reports a new
 * scale clamped to 1 to 4. Single-finger events are left unconsumed.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

private suspend fun AwaitPointerEventScope.trackZoomGestures(
    liveScale: State<Float>,
    onScaleChange: (Float) -> Unit,
    offset: MutableState<Offset>,
    bounds: MutableState<IntSize>,
) {
    awaitFirstDown()
    do {
        val event = awaitPointerEvent()
        // Read before handling the event, so the loop exits on the first event with no pressed
        // pointers.
        val anyPressed = event.changes.any { it.pressed }
        val pressedCount = event.changes.count { it.pressed }
        // Pinch zoom only with two or more fingers down
        if (pressedCount >= 2) {
            val zoom = event.calculateZoom()
            // A factor of exactly 1 leaves the pointers unconsumed and the state unchanged.
            if (zoom != 1f) {
                event.changes.forEach { it.consume() }
                // Example: live scale 3 with zoom 1.5 gives 4.5, clamped to 4.
                val nextScale = (liveScale.value * zoom).coerceIn(1f, 4f)
                // The pan is added to the old offset before it is anchored to the new scale.
                val translated = offset.value + event.calculatePan()
                offset.value = anchored(bounds.value, nextScale, translated)
                onScaleChange(nextScale)
            }
        }
    } while (anyPressed)
}
