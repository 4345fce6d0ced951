/*
 * Handles taps on a zoomable page. A double tap toggles between 1x and 2.5x, and a single tap only
 * resets zoom when already zoomed. The caller supplies the current zoomed flag and shared offset
 * and bounds state, while scale changes go out through onScaleChange.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

private suspend fun PointerInputScope.detectZoomablePageTaps(
    zoomed: Boolean,
    onScaleChange: (Float) -> Unit,
    offset: MutableState<Offset>,
    bounds: MutableState<IntSize>,
    onLongPress: () -> Unit,
    onSingleTap: () -> Unit,
) {
    detectTapGestures(
        onDoubleTap = { tap ->
            if (zoomed) {
                onScaleChange(1f)
                offset.value = Offset.Zero
            } else {
                // Zoom to 2.5x keeping the tapped point under the finger
                val fit = bounds.value
                // Scaling by 2.5 about the centre moves a point at distance d from the centre to
                // 2.5d, so shifting by 1.5 times (centre minus tap) keeps it put; for bounds
                // 1000x2000 and a tap at (200,500) that is (450,750).
                val focusOffset = Offset(
                    x = (fit.width / 2f - tap.x) * 1.5f,
                    y = (fit.height / 2f - tap.y) * 1.5f,
                )
                // The offset is set before the new scale is reported.
                offset.value = anchored(bounds.value, 2.5f, focusOffset)
                onScaleChange(2.5f)
            }
        },
        onLongPress = { onLongPress() },
        onTap = {
            if (zoomed) {
                // When zoomed, a single tap resets zoom instead of calling onSingleTap.
                onScaleChange(1f)
                offset.value = Offset.Zero
            } else {
                onSingleTap()
            }
        },
    )
}
