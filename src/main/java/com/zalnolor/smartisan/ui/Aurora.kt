/*
 * Draws an animated aurora backdrop and two stroke glyphs on Compose Canvases. Aurora holds a
 * float time state that a frame-clock loop advances at most once per 50 ms. The Canvas reads that
 * state while drawing, so each update redraws a vertical gradient and translucent radial blobs
 * placed by sine and cosine of the time. The glyphs size their strokes from the canvas's smaller
 * side.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * The list index sets each blob's seed and orbit rates, and later entries are painted over earlier
 * ones.
 */
private val blobColors = listOf(
    Color(0xFF25C9D8), // teal
    Color(0xFF5A63FF), // indigo
    Color(0xFFB44DFF), // violet
    Color(0xFFFF6B9D), // pink
    Color(0xFF2E7BFF), // blue
)

val IconSize = 62.dp

/** Drifting aurora wallpaper, drawn from gradients. */
@Composable
fun Aurora(modifier: Modifier = Modifier, animated: Boolean = true) {
    // When not animated, the time stays at its last value, which is 0 on first composition, so a
    // static frame is drawn.
    val time = remember { mutableFloatStateOf(0f) }
    // Accumulates elapsed frame time in seconds so each blob can move at its own rate.
    LaunchedEffect(animated) {
        // Keyed on animated, so toggling it cancels the loop, and a true value starts a fresh
        // loop.
        if (!animated) return@LaunchedEffect
        // Starting at 0 lets the first frame pass the 50 ms check, since frame times are far
        // larger.
        var last = 0L
        while (true) {
            withFrameNanos { frame ->
                // Throttle updates to roughly 20 fps
                if (frame - last >= 50_000_000L) {
                    // Adds the seconds since the last update, so the float stays small however
                    // long the device has run; the first frame only sets last, and time goes on
                    // from its stored value.
                    if (last != 0L) time.floatValue += (frame - last) / 1_000_000_000f
                    last = frame
                }
            }
        }
    }

    val c = LocalAppColors.current
    Canvas(modifier.fillMaxSize()) {
        drawRect(Brush.verticalGradient(listOf(c.backgroundTop, c.backgroundBottom)))
        blobColors.forEachIndexed { i, color ->
            val a = time.floatValue
            // For example, i = 2 gives seed 3.4 and an x rate of 0.27 rad/s.
            val seed = i * 1.7f
            // Each blob orbits the screen at its own slow rate; radius breathes too
            val cx = size.width * (0.5f + 0.42f * cos(a * (0.21f + i * 0.03f) + seed))
            // The centre y swings between 4% and 96% of the height.
            val cy = size.height * (0.5f + 0.46f * sin(a * (0.17f + i * 0.04f) + seed * 1.3f))
            // The radius varies between 0.54 and 0.70 of the smaller side.
            val r = size.minDimension * (0.62f + 0.08f * sin(a * 0.3f + seed))
            val center = Offset(cx, cy)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(color.copy(alpha = c.blobAlpha), Color.Transparent),
                    center = center,
                    radius = r,
                ),
                radius = r,
                center = center,
            )
        }
    }
}

/** Minimal search glyph — magnifier ring with a short handle. */
@Composable
fun SearchGlyph(
    modifier: Modifier = Modifier,
    color: Color = LocalAppColors.current.text,
) {
    Canvas(modifier) {
        val s = size.minDimension
        // For s = 100 on a square canvas, the ring is centred at (42, 42) with radius 30 and
        // stroke 11.
        val center = Offset(size.width * 0.42f, size.height * 0.42f)
        val radius = s * 0.30f
        val stroke = Stroke(width = s * 0.11f)
        drawCircle(color = color, radius = radius, center = center, style = stroke)
        // The handle starts 0.72·√2 ≈ 1.02 radii out along the diagonal, at (63.6, 63.6) for s =
        // 100, and runs to (86, 86).
        val handleStart = Offset(center.x + radius * 0.72f, center.y + radius * 0.72f)
        val handleEnd = Offset(size.width * 0.86f, size.height * 0.86f)
        drawLine(color = color, start = handleStart, end = handleEnd, strokeWidth = stroke.width)
    }
}

/** Minimal close glyph — a plain X. */
@Composable
fun CloseGlyph(
    modifier: Modifier = Modifier,
    color: Color = LocalAppColors.current.text,
) {
    Canvas(modifier) {
        val s = size.minDimension
        // For s = 100, both diagonals span 28 to 72 with a stroke of 9.
        val inset = s * 0.28f
        val strokeWidth = s * 0.09f
        drawLine(
            color = color,
            start = Offset(inset, inset),
            end = Offset(size.width - inset, size.height - inset),
            strokeWidth = strokeWidth,
        )
        drawLine(
            color = color,
            start = Offset(size.width - inset, inset),
            end = Offset(inset, size.height - inset),
            strokeWidth = strokeWidth,
        )
    }
}
