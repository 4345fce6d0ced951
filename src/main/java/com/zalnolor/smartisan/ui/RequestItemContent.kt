/*
 * Draws one row of the icon-request list and wires its tap and copy actions to the shared
 * selection list, toasts and clipboard.
 */
package com.zalnolor.smartisan.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

@Composable
private fun LazyItemScope.RequestableAppItem(
    item: RequestableApp,
    selected: SnapshotStateList<String>,
    context: Context,
    clipboard: ClipboardManager,
) {
    val key = item.key
    // Both flags are read at composition to style the row, and onToggle checks them again at tap
    // time.
    val adapted = item.packageName in adaptedPackages
    val isSelected = key in selected
    RequestRow(
        app = item,
        adapted = adapted,
        checked = isSelected,
        onClick = {
            when {
                // The checks run in order. An adapted package only shows a toast and is never
                // selected. A selected key is removed. A new key is added only below five, so a
                // tap with five already selected shows the limit toast.
                item.packageName in adaptedPackages -> toast(context, "该应用图标已适配，无需申请适配：${item.label}")
                key in selected -> selected.remove(key)
                selected.size >= 5 -> toast(context, "设计不易，每次最多申请5个图标适配")
                else -> selected.add(key)
            }
        },
        onLongClick = {
            clipboard.setText(AnnotatedString(appInfo(item)))
            toast(context, "复制[${item.label}]信息成功")
        },
    )
}
