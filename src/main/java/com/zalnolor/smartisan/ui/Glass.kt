/*
 * Wraps caller content in a rounded glass panel that can also react to taps. GlassPanel builds a
 * Box from the caller's modifier, an optional click handler and the glass modifier. The glass
 * modifier reads the theme's colors and passes `drawBackdrop` its effects, highlight, shadow and
 * surface drawing. The blur radius depends on the dark flag, and the surface tint comes from the
 * theme.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.Shadow

@Composable
fun GlassPanel(
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 28.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val tap = if (onClick != null) {
        val src = remember { MutableInteractionSource() }
        // Taps run the handler without any visual press indication; when onClick is null, no click
        // handling is attached at all.
        Modifier.clickable(interactionSource = src, indication = null, onClick = onClick)
    } else Modifier
    // The shape provider is kept across recompositions and rebuilt only when cornerRadius changes.
    val shape = remember(cornerRadius) { { RoundedCornerShape(cornerRadius) } }
    // The caller's modifier comes first, then click handling, then the glass drawing.
    Box(modifier = modifier.then(tap).glass(backdrop, shape), content = content)
}

// 精简折射：vibrancy + 模糊 + 镜片折射 + 平涂表面。
@Composable
fun Modifier.glass(
    backdrop: Backdrop,
    shape: () -> Shape,
    tintScale: Float = 1f, // 缩放表面染色透明度
    onDrawSurface: DrawScope.() -> Unit = {},
): Modifier {
    val colors = LocalAppColors.current
    val dark = colors.dark
    // 深色模式模糊半径更小
    val effects: BackdropEffectScope.() -> Unit = remember(dark) {
        {
            vibrancy()
            blur(if (dark) 8.dp.toPx() else 10.dp.toPx())
            lens(24.dp.toPx(), 48.dp.toPx(), true)
        }
    }
    val highlightProvider = remember { { Highlight.Plain } }
    val shadowProvider = remember { { Shadow() } }
    val onDrawSurfaceFun: DrawScope.() -> Unit = remember(colors, tintScale, onDrawSurface) {
        {
            // The tint alpha is scaled, for example glassTintAlpha 0.4 with tintScale 0.5 gives
            // 0.2, and the caller's drawing is layered over it.
            drawRect(color = colors.glassTint.copy(alpha = colors.glassTintAlpha * tintScale))
            onDrawSurface()
        }
    }
    return this.drawBackdrop(
        backdrop = backdrop,
        shape = shape,
        effects = effects,
        highlight = highlightProvider,
        shadow = shadowProvider,
        onDrawSurface = onDrawSurfaceFun,
    )
}
