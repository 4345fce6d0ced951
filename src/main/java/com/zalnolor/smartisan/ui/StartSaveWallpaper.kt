/*
 * Saves a wallpaper asset, clears both UI flags and tells the user the result with a short toast.
 */
package com.zalnolor.smartisan.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

private suspend fun startSaveWallpaper(
    context: Context,
    asset: String,
    name: String,
    saving: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
) {
    // Suspends until the save finishes; ok is false on failure.
    val ok = saveWallpaper(context, asset, name)
    // Both flags are reset whether or not the save worked.
    saving.value = false
    menuOpen.value = false
    Toast.makeText(context, if (ok) "已保存到相册 Pictures/Smartisan IconPack" else "保存失败", Toast.LENGTH_SHORT).show()
}
