/*
 * Collects the launchable apps other than this one. Each gets a label, package, activity and a
 * 96×96 icon bitmap, and the list is sorted by label.
 */
package com.zalnolor.smartisan.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import java.text.Collator

internal suspend fun loadRequestableApps(context: Context): List<RequestableApp> {
    val packageManager = context.packageManager
    // The collator uses the default locale, so labels sort by that locale's rules rather than by
    // code point.
    val collator = Collator.getInstance()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // There is one result per launcher activity, so a package with two launcher activities gives
    // two items. This app's own package is removed before any icon is loaded.
    return packageManager.queryIntentActivities(intent, 0)
        .asSequence()
        .filter { it.activityInfo.packageName != context.packageName }
        .map { resolveInfo ->
            RequestableApp(
                label = resolveInfo.loadLabel(packageManager).toString(),
                packageName = resolveInfo.activityInfo.packageName,
                activityName = resolveInfo.activityInfo.name,
                icon = resolveInfo.loadIcon(packageManager).toBitmap(96, 96).asImageBitmap(),
            )
        }
        .sortedWith(compareBy(collator) { it.label })
        .toList()
}
