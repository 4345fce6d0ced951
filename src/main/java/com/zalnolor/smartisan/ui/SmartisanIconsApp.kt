/*
 * Holds the screen's state accessors and the actions behind its update check, download, install
 * and save-to-Downloads flows. checkForUpdate moves UpdateUi from Checking to Failed, Available or
 * UpToDate. downloadRelease then publishes Downloading progress until Downloaded or Failed, and
 * stores its Job so cancelDownload can stop it. installRelease clears that state only once the
 * installer starts. saveLatestApk runs a separate download tracked by its own progress and Job,
 * which cancelSave stops. AboutPanel and RequestPanel read these holders during composition and
 * pass plain values and callbacks to AboutScreen and RequestScreen. MiniRing draws the small
 * circular progress indicator, and the one-line setters at the end each store a value into a
 * Compose state holder (MutableState, MutableIntState or MutableFloatState). The setters do no
 * checking, and any composable reading the written state recomposes after the write.
 */
package com.zalnolor.smartisan.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zalnolor.smartisan.data.InstallResult
import com.zalnolor.smartisan.data.ReleaseInfo
import com.zalnolor.smartisan.data.downloadUpdate
import com.zalnolor.smartisan.data.fetchLatestRelease
import com.zalnolor.smartisan.data.installUpdate
import com.zalnolor.smartisan.data.isNewerVersion
import com.zalnolor.smartisan.data.saveApkToDownloads
import com.kyant.backdrop.backdrops.LayerBackdrop
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Accessors for the screen's remembered state holders.
private fun readPage(state: MutableState<Page>): Page = state.value

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInputText(state: MutableState<String>): String = state.value

private fun readShowDialog(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedIndex(state: MutableState<Int?>): Int? = state.value

private fun readCurrentIndex(state: MutableIntState): Int = state.intValue

private fun readUpdateState(state: MutableState<UpdateUi?>): UpdateUi? = state.value

private fun readChecking(state: MutableState<Boolean>): Boolean = state.value

private fun setChecking(state: (Boolean) -> Unit, value: Boolean) = state(value)

private fun readSaveProgress(state: MutableState<Float?>): Float? = state.value

private fun readDownloadJob(state: MutableState<Job?>): Job? = state.value

private fun readSaveJob(state: MutableState<Job?>): Job? = state.value

private fun readShowAbout(state: MutableState<Boolean>): Boolean = state.value

private fun setShowAbout(state: (Boolean) -> Unit, value: Boolean) = state(value)

private fun setUpdateState(state: (UpdateUi?) -> Unit, ui: UpdateUi?) = state(ui)

private fun setDownloadJob(state: (Job?) -> Unit, job: Job?) = state(job)

private fun setSaveProgress(state: MutableState<Float?>, progress: Float?) {
    state.value = progress
}

private fun setSaveJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun readShowSheet(state: MutableState<Boolean>): Boolean = state.value

private fun setShowSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun checkForUpdate(
    scope: CoroutineScope,
    showAbout: (Boolean) -> Unit,
    checking: (Boolean) -> Unit,
    updateState: (UpdateUi?) -> Unit,
    versionName: String,
) {
    // The panel is hidden and Checking is set before the coroutine launches, so the UI switches to
    // the checking state at once rather than after the fetch.
    setShowAbout(showAbout, false)
    setChecking(checking, false)
    setUpdateState(updateState, UpdateUi.Checking)
    scope.launch {
        // fetchLatestRelease suspends here; a null result is treated as a failed lookup and mapped
        // to Failed with a message.
        val info = fetchLatestRelease()
        setUpdateState(
            updateState,
            when {
                info == null -> UpdateUi.Failed("未能获取版本信息，请确认网络连接后重试。")
                // Only a release that isNewerVersion ranks above the installed versionName becomes
                // Available; an equal or older one reports UpToDate.
                isNewerVersion(info.version, versionName) -> UpdateUi.Available(info)
                else -> UpdateUi.UpToDate
            },
        )
    }
}

internal fun downloadRelease(
    scope: CoroutineScope,
    updateState: (UpdateUi?) -> Unit,
    context: Context,
    downloadJob: (Job?) -> Unit,
    info: ReleaseInfo,
) {
    // Progress 0 is published synchronously so the downloading UI appears before the coroutine
    // starts running.
    setUpdateState(updateState, UpdateUi.Downloading(info, 0f))
    val job = scope.launch {
        // shown holds the last published fraction, for example: with shown at 0.10, a callback of
        // 0.104 is skipped and 0.12 is published.
        var shown = 0f
        // Publish progress only in steps of at least 1%, and always once complete.
        val apk = downloadUpdate(context, info.url, info.size) { p ->
            if (isActive && (p - shown >= 0.01f || p >= 1f)) {
                // The isActive check stops callbacks that arrive after cancellation from replacing
                // the null state that cancelDownload set.
                shown = p
                setUpdateState(updateState, UpdateUi.Downloading(info, p))
            }
        }
        setUpdateState(
            updateState,
            if (apk != null) UpdateUi.Downloaded(info, apk) else UpdateUi.Failed("下载失败，请稍后重试。"),
        )
    }
    // The Job is stored only after launch returns, and any earlier Job reference is overwritten,
    // so cancelDownload can only reach the most recent download.
    setDownloadJob(downloadJob, job)
}

internal fun cancelDownload(
    downloadJob: Job?,
    updateState: (UpdateUi?) -> Unit,
    checking: (Boolean) -> Unit,
) {
    // The Job is cancelled before the state is cleared, so its progress callback fails the
    // isActive check and cannot republish Downloading.
    downloadJob?.cancel()
    setUpdateState(updateState, null)
    setChecking(checking, false)
}

internal fun installRelease(
    context: Context,
    updateState: (UpdateUi?) -> Unit,
    checking: (Boolean) -> Unit,
    file: File,
) {
    // Only Started clears the update state. NeedsPermission and Failed leave the Downloaded state
    // in place so the install action can be tapped again after the toast.
    when (installUpdate(context, file)) {
        InstallResult.Started -> {
            setUpdateState(updateState, null)
            setChecking(checking, false)
        }
        InstallResult.NeedsPermission -> Toast
            .makeText(context, "请允许「安装未知应用」后再次点击安装", Toast.LENGTH_LONG)
            .show()
        InstallResult.Failed -> Toast
            .makeText(context, "无法启动安装器", Toast.LENGTH_SHORT)
            .show()
    }
}

internal fun saveLatestApk(
    scope: CoroutineScope,
    saveProgress: MutableState<Float?>,
    context: Context,
    saveJob: MutableState<Job?>,
) {
    // A non-null progress or a still active job (fetching the release info, before progress is
    // set) marks a save in progress, and a repeat call returns here without launching a second job.
    if (readSaveProgress(saveProgress) != null || readSaveJob(saveJob)?.isActive == true) return
    val job = scope.launch {
        val info = fetchLatestRelease()
        if (info == null) {
            Toast.makeText(context, "获取最新版本失败", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // Progress is set to 0 only after release info arrives, so the indicator appears only once
        // there is something to download.
        setSaveProgress(saveProgress, 0f)
        val file = downloadUpdate(context, info.url, info.size) { p ->
            if (isActive) setSaveProgress(saveProgress, p)
        }
        // Progress is reset before the result is checked, so the indicator disappears on both the
        // failure and the success paths.
        setSaveProgress(saveProgress, null)
        if (file == null) {
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // The file name embeds the release version, for example version 1.2 gives
        // SmartisanOS-IconPack-1.2.apk.
        val saved = saveApkToDownloads(context, file, "SmartisanOS-IconPack-${info.version}.apk")
        Toast.makeText(
            context,
            if (saved) "已保存到 Download 目录" else "保存失败",
            Toast.LENGTH_SHORT,
        ).show()
    }
    setSaveJob(saveJob, job)
}

internal fun cancelSave(
    context: Context,
    saveJob: MutableState<Job?>,
    saveProgress: MutableState<Float?>,
) {
    // The Job is cancelled and its reference dropped, and progress is reset to null so the next
    // saveLatestApk call passes its guard.
    readSaveJob(saveJob)?.cancel()
    setSaveJob(saveJob, null)
    setSaveProgress(saveProgress, null)
    Toast.makeText(context, "已取消下载", Toast.LENGTH_SHORT).show()
}

@Composable
private fun AnimatedVisibilityScope.AboutPanel(
    backdrop: LayerBackdrop,
    scope: CoroutineScope,
    context: Context,
    showAbout: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    updateState: MutableState<UpdateUi?>,
    versionName: String,
    saveProgress: MutableState<Float?>,
    saveJob: MutableState<Job?>,
) {
    // The lambda is remembered per scope, so it keeps the state holders and versionName it
    // captured until scope changes.
    val onCheck = remember(scope) { {
        checkForUpdate(
            scope = scope,
            showAbout = { showAbout.value = it },
            checking = { checking.value = it },
            updateState = { updateState.value = it },
            versionName = versionName,
        )
    } }
    // Keyed on scope and context; the captured saveProgress and saveJob holders are reused across
    // recompositions.
    val onSave = remember(scope, context) { { saveLatestApk(scope, saveProgress, context, saveJob) } }
    val onCancel = remember(context) { { cancelSave(context, saveJob, saveProgress) } }
    // saveProgress and showAbout are read here during composition, so changes to either recompose
    // AboutScreen with fresh values.
    AboutScreen(
        backdrop = backdrop,
        onCheckUpdate = onCheck,
        saveProgress = readSaveProgress(saveProgress),
        onSaveLatest = onSave,
        onCancelSave = onCancel,
        mountContent = readShowAbout(showAbout),
    )
}

@Composable
private fun AnimatedVisibilityScope.RequestPanel(
    backdrop: LayerBackdrop,
    list: List<RequestableApp>,
    selectedGroups: SnapshotStateList<String>,
    searchText: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // The search text and loading flag are read in composition, so edits to either holder
    // recompose RequestScreen.
    RequestScreen(
        backdrop,
        readSearchText(searchText),
        list,
        selectedGroups,
        readLoading(loading),
    )
}

// Small progress ring: a faint full-circle track plus an arc starting at the top, sized by the clamped progress.
@Composable
internal fun MiniRing(progress: Float, color: Color) {
    // The stroke width is 3dp converted to pixels, and round caps give the progress arc rounded
    // ends.
    Canvas(Modifier.size(16.dp)) { val s = Stroke(3.dp.toPx(), cap = StrokeCap.Round)
        drawArc(color.copy(alpha = 0.25f), 0f, 360f, false, style = s)
        // The arc starts at -90 degrees, which is twelve o'clock. Progress 0.4 sweeps 144 degrees
        // clockwise; values above 1 clamp to a full circle and negatives draw nothing.
        drawArc(color, -90f, 360f * progress.coerceIn(0f, 1f), false, style = s) }
}

private fun setPage(state: MutableState<Page>, page: Page) { state.value = page }
private fun setStringValue(state: MutableState<String>, s: String) { state.value = s }
private fun setStringValueAlt(state: MutableState<String>, s: String) { state.value = s }
/**
 * Null is stored as given.
 */
private fun setIntegerValue(state: MutableState<Int?>, integer: Int?) { state.value = integer }
private fun setIntValue(state: MutableIntState, i: Int) { state.intValue = i }
private fun setUpdateUi(state: MutableState<UpdateUi>, ui: UpdateUi) { state.value = ui }
private fun setFloatStateValue(state: MutableState<Float>, f: Float) { state.value = f }
private fun setJobValue(state: MutableState<Job?>, job: Job?) { state.value = job }
private fun setJobValueAlt(state: MutableState<Job?>, job: Job?) { state.value = job }
/**
 * These setters are internal, so they can be called from elsewhere in the module, unlike the
 * private ones.
 */
internal fun setFloatValue(state: MutableFloatState, f: Float) { state.floatValue = f }
internal fun setTarget(state: MutableIntState, i: Int) { state.intValue = i }
internal fun setSettleTick(state: MutableIntState, i: Int) { state.intValue = i }
private fun setFloatValueFirst(state: MutableFloatState, f: Float) { state.floatValue = f }
private fun setFloatValueSecond(state: MutableFloatState, f: Float) { state.floatValue = f }
/**
 * Passing null only clears the stored reference; the previous Job is not cancelled here.
 */
private fun setJobValueThird(state: MutableState<Job?>, job: Job?) { state.value = job }
