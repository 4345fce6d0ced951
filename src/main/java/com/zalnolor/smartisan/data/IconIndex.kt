/*
 * The pack's icons as four parallel arrays: entry i of names, packages, components and icons
 * describes one icon. A packages or components entry may hold several space-separated names;
 * a component is "package/activity". res/xml/appfilter.xml and res/xml/drawable.xml list the same
 * icons for launchers.
 */
package com.zalnolor.smartisan.data

import com.zalnolor.smartisan.R

object IconIndex {
    val names = arrayOf("相机", "日历", "设置", "时钟", "浏览器", "计算器")
    val packages = arrayOf(
        "com.android.camera com.android.camera2",
        "com.android.calendar",
        "com.android.settings",
        "com.android.deskclock",
        "com.android.browser",
        "com.android.calculator2",
    )
    val components = arrayOf(
        "com.android.camera/com.android.camera.Camera com.android.camera2/com.android.camera.CameraLauncher",
        "com.android.calendar/com.android.calendar.AllInOneActivity",
        "com.android.settings/com.android.settings.Settings",
        "com.android.deskclock/com.android.deskclock.DeskClock",
        "com.android.browser/com.android.browser.BrowserActivity",
        "com.android.calculator2/com.android.calculator2.Calculator",
    )
    val icons = intArrayOf(
        R.drawable.icon000c6895,
        R.drawable.icon0011d98f,
        R.drawable.icon002bbb0d,
        R.drawable.icon0065bdfa,
        R.drawable.icon0091f783,
        R.drawable.icon009a0ca1,
    )
}
