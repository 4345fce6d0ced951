package com.zalnolor.smartisan.ui

/**
 * One rocket: its icon, horizontal offset [dx], apex and fall heights, rise and fall
 * durations, size in dp and tilt.
 */
internal class Rocket(
    val icon: Int,
    val dx: Float,
    val apexY: Float,
    val fallY: Float,
    val riseMs: Long,
    val fallMs: Long,
    val sizeDp: Float,
    val tilt: Float,
)
