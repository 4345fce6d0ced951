/*
 * Builds one palette per theme flag, and each token picks its dark or light value once, at
 * construction.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.ui.graphics.Color

/** Adaptive color tokens for the light and dark themes. */
class AppColors(val dark: Boolean) {
    val text = if (dark) Color.White else Color(0xFF141414)
    val backgroundTop = Color(if (dark) 0xFF0B1230 else 0xFFF7F8FC)
    val backgroundBottom = Color(if (dark) 0xFF120E2A else 0xFFE6EBF6)
    /**
     * Background blobs show more strongly in dark mode, at 0.55 alpha versus 0.30 in light mode.
     */
    val blobAlpha = if (dark) 0.55f else 0.30f
    val accent = Color(if (dark) 0xFF0091FF else 0xFF0088FF)
    val glassTint = Color(if (dark) 0xFF121212 else 0xFFFAFAFA)
    val card = text.copy(alpha = 0.06f)
    val glassTintAlpha = if (dark) 0.38f else 0.30f
}
