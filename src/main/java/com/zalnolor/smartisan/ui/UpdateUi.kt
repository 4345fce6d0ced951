/*
 * Models the update flow as a closed set of states. A `when` over UpdateUi must cover checking,
 * up-to-date, available, downloading, downloaded and failed.
 */
package com.zalnolor.smartisan.ui

import com.zalnolor.smartisan.data.ReleaseInfo

import java.io.File

/** Update check and download state. */
sealed interface UpdateUi {
    data object Checking : UpdateUi
    data object UpToDate : UpdateUi
    data class Available(val info: ReleaseInfo) : UpdateUi
    data class Downloading(val info: ReleaseInfo, val progress: Float) : UpdateUi
    /**
     * Keeps the release info alongside the saved file, so later steps need no second lookup.
     */
    data class Downloaded(val info: ReleaseInfo, val file: File) : UpdateUi
    data class Failed(val message: String) : UpdateUi
}
