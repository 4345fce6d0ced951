/*
 * Provides app colors through composition, falling back to the dark palette when no provider is
 * present.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAppColors = staticCompositionLocalOf { AppColors(dark = true) }
