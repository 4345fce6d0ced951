/*
 * Holds an asset string and a name; equality compares both values.
 */
package com.zalnolor.smartisan.ui

data class Wallpaper(val asset: String, val name: String)
