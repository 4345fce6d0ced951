/*
 * Draws one wallpaper grid cell by looking up the item at the given index and handing its fields,
 * plus a faint placeholder tint, to WallpaperCard.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyGridItemScope.ItemsIndexedItem(
    items: List<*>,
    ratio: Float,
    decodeWidth: Int,
    colors: AppColors,
    onOpen: (Wallpaper) -> Unit,
    index: Int,
) {
    // The list is untyped, so a non-Wallpaper entry throws a ClassCastException here.
    val wallpaper = items[index] as Wallpaper
    WallpaperCard(
        index = index,
        asset = wallpaper.asset,
        name = wallpaper.name,
        ratio = ratio,
        decodeWidth = decodeWidth,
        placeholder = colors.card,
        onOpen = { onOpen(wallpaper) },
    )
}
