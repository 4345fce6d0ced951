/*
 * Declares the app's four pages in order, each pairing a tab label with a drawable tab icon.
 */
package com.zalnolor.smartisan.ui

import androidx.annotation.DrawableRes
import com.zalnolor.smartisan.R

internal enum class Page(val label: String, @DrawableRes val icon: Int) {
    Icons("图标", R.drawable.ic_tab_grid),
    Wallpaper("壁纸", R.drawable.ic_tab_image),
    Request("适配", R.drawable.ic_tab_wrench),
    About("我的", R.drawable.ic_tab_person)
}
