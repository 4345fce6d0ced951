/*
 * Returns a bitmap for an asset at a requested width, decoding it only when the cache has no entry
 * for that pair.
 */
package com.zalnolor.smartisan.ui

import android.content.Context
import android.graphics.Bitmap

internal suspend fun loadWallpaperBitmap(context: Context, asset: String, reqWidth: Int): Bitmap? {
    // The width is part of the key, so each decode width is cached on its own.
    val cacheKey = "$asset@$reqWidth"
    WallpaperCache.get(cacheKey)?.let { return it }
    // A failed decode returns null without caching, so later calls try again.
    val bitmap = decodeWallpaperBitmap(context, asset, reqWidth) ?: return null
    WallpaperCache.put(cacheKey, bitmap)
    return bitmap
}
