/*
 * Holds one launchable activity's display label, icon and the two names that identify it.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One launcher activity with its label and icon. [key] is "package/activity".
 */
data class RequestableApp(
    val label: String,
    val packageName: String,
    val activityName: String,
    val icon: ImageBitmap,
) {
    /**
     * Recomputed on every read, e.g. package "a.b" with activity "a.b.Main" gives "a.b/a.b.Main".
     */
    val key: String get() = "$packageName/$activityName"
}
