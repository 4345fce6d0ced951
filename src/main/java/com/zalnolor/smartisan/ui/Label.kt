/*
 * Draws one run of text with BasicText. Colour, size, weight and letter spacing go into a single
 * TextStyle, while the line limit and overflow are passed straight through.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The default colour is read from LocalAppColors at the call site. Lines are unlimited by default,
 * and any overflow is clipped.
 */
@Composable
internal fun Label(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalAppColors.current.text,
    fontSize: TextUnit = 16.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            letterSpacing = letterSpacing,
        ),
        overflow = overflow,
        maxLines = maxLines,
    )
}
