/*
 * Holds two composable lambdas, stored once in an object, that fill an AnimatedVisibility block.
 * One shows IconsScreen and the other shows a splash.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalnolor.smartisan.R

internal object AppContent {
  /**
   * It runs in AnimatedVisibilityScope but uses none of it, and the scope receiver only lets it
   * fit an animated container.
   */
  val iconsContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    IconsScreen()
  }

  // Splash: the hammer icon centered on a solid red background.
  val splashContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxSize().background(Color(0xFFA81E22)),
      contentAlignment = Alignment.Center
    ) {
      // A null contentDescription makes accessibility services treat the hammer image as
      // decoration and skip it.
      Image(
        painter = painterResource(R.drawable.ic_splash_hammer),
        contentDescription = null,
        modifier = Modifier.size(120.dp)
      )
    }
  }
}
