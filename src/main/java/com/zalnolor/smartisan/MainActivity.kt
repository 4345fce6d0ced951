/*
 * Sets up the activity's single Compose screen. It draws edge to edge and supplies theme colors
 * through LocalAppColors, chosen from the system dark setting. It also picks the starting page
 * from the launch intent's action before handing off to SmartisanIconsApp.
 */
package com.zalnolor.smartisan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import com.zalnolor.smartisan.ui.AppColors
import com.zalnolor.smartisan.ui.LocalAppColors
import com.zalnolor.smartisan.ui.Page
import com.zalnolor.smartisan.ui.SmartisanIconsApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind fully transparent status/nav bars; bar glyphs follow the system theme (auto).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
        setContent {
            // The system dark-mode setting decides which AppColors palette every composable below
            // reads from LocalAppColors.
            val dark = isSystemInDarkTheme()
            CompositionLocalProvider(LocalAppColors provides AppColors(dark)) {
                val action = intent?.action
                // Known intent actions open a specific page; otherwise show the icons page.
                val initial = when (action) {
                    "com.zalnolor.smartisan.action.WALLPAPER" -> Page.Wallpaper
                    "com.zalnolor.smartisan.action.CHECK_UPDATE" -> Page.About
                    else -> Page.Icons
                }
                // The CHECK_UPDATE action both opens About and requests an automatic update check.
                // A null intent or any other action gives Page.Icons with no check.
                SmartisanIconsApp(
                    startPage = initial,
                    startCheckUpdate = intent?.action == "com.zalnolor.smartisan.action.CHECK_UPDATE",
                )
            }
        }
    }
}
