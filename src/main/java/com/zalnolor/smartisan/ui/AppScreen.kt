/*
 * Builds the app's root screen as one full-size Box whose children stack in draw order: page
 * content, search bars, tabs, the wallpaper preview, the update dialog or pill, and a splash on
 * top. Pages switch by fading AnimatedVisibility blocks keyed on currentPage. All state is
 * remembered here and handed down as values plus setter lambdas, and a tab change clears both
 * search states and closes the preview. Only content inside the layerBackdrop Box feeds the shared
 * backdrop that the other composables receive. A startup check sets only the new-version badge,
 * while checkForUpdate, downloadRelease, installRelease and cancelDownload drive updateState
 * through the same setters.
 */
package com.zalnolor.smartisan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalnolor.smartisan.data.fetchLatestRelease
import com.zalnolor.smartisan.data.isNewerVersion
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * startPage is read only once, as the initial value of the remembered currentPage.
 * startCheckUpdate keys a LaunchedEffect, so if it becomes true on a later composition the update
 * popup opens again.
 */
@Composable
internal fun SmartisanIconsApp(startPage: Page = Page.Icons, startCheckUpdate: Boolean = false) {
    val colors = LocalAppColors.current
    // The backdrop paints backgroundTop before the layer content, so areas the content leaves
    // transparent still sample as the app background.
    val backdrop = rememberLayerBackdrop {
        drawRect(colors.backgroundTop)
        drawContent()
    }

    var currentPage by remember { mutableStateOf(startPage) }
    var requestSearchQuery by remember { mutableStateOf("") }
    var requestSearchActive by remember { mutableStateOf(false) }
    var iconsSearchQuery by remember { mutableStateOf("") }
    var iconsSearchActive by remember { mutableStateOf(false) }
    val requestableApps = rememberRequestableApps()
    // This list starts empty, and RequestPage gets it as its system list next to requestableApps.
    val systemApps = remember { mutableStateListOf<Any>() }

    var previewWallpaperIndex by remember { mutableStateOf<Int?>(null) }
    // Holds the last non-null preview index, so WallpaperPreview still has a start index while it
    // fades out after previewWallpaperIndex goes back to null.
    var previewFlyFrom by remember { mutableIntStateOf(0) }
    if (previewWallpaperIndex != null) {
        // SideEffect copies the index only after a composition succeeds, so the composition in
        // which the preview first appears still sees the old previewFlyFrom. Example: after
        // tapping wallpaper 3, previewFlyFrom becomes 3, and on dismiss the index becomes null
        // while previewFlyFrom stays 3 during the 90 ms exit.
        SideEffect { previewFlyFrom = previewWallpaperIndex!! }
    }
    // Enabled only while a preview is open. The update BackHandler below is registered later, so
    // it takes back presses first when both are enabled.
    BackHandler(enabled = previewWallpaperIndex != null) {
        previewWallpaperIndex = null
    }


    // Update check
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per composition lifetime. A lookup failure or a null versionName both fall back to
    // an empty string.
    val currentVersion = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: ""
    }
    var updateState by remember { mutableStateOf<UpdateUi?>(null) }
    var updateMinimized by remember { mutableStateOf(false) }
    // The About dialog and toast state live here and not in AboutPage, because AboutPage leaves
    // composition once its fade-out ends.
    var aboutDialog by remember { mutableStateOf<Any?>(null) }
    // downloadRelease fills this in through its setter, and cancelDownload later receives whatever
    // job is stored.
    var downloadJob by remember { mutableStateOf<Job?>(null) }
    var aboutToast by remember { mutableStateOf<Any?>(null) }
    var hasNewVersion by remember { mutableStateOf(false) }

    // Loading splash
    var splashDone by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The splash stays for 2000 ms, then fades out over 350 ms in the overlay at the bottom.
        delay(2000)
        splashDone = true
    }

    // Check for updates on startup
    LaunchedEffect(Unit) {
        // No popup is shown on startup. A null release or one that isn't newer leaves
        // hasNewVersion false.
        val release = fetchLatestRelease()
        if (release != null && isNewerVersion(release.version, currentVersion)) {
            hasNewVersion = true
        }
    }

    // Disabled while minimized, so back presses then reach other handlers or the system.
    BackHandler(enabled = updateState != null && !updateMinimized) {
        // A running download isn't discarded by back. It shrinks to the pill, and any other update
        // state simply closes.
        if (updateState is UpdateUi.Downloading) {
            updateMinimized = true
        } else {
            updateState = null
        }
    }

    // Check and show the update popup right away when asked to
    LaunchedEffect(startCheckUpdate) {
        // The effect also runs with false at first composition, so this guard keeps that run from
        // doing anything.
        if (startCheckUpdate) {
            checkForUpdate(scope, { hasNewVersion = it }, { updateMinimized = it }, { updateState = it }, currentVersion)
        }
    }

    // Later children draw over earlier ones, which is why the tabs, preview, update UI and splash
    // come after the pages.
    Box(Modifier.fillMaxSize().background(colors.backgroundTop)) {
        // Content drawn into the backdrop layer
        Box(modifier = Modifier.fillMaxSize().layerBackdrop(backdrop)) {
            // Aurora and IconsPage are the only content drawn into the backdrop layer. The other
            // pages sit outside it and are not sampled by the backdrop users.
            Aurora(animated = currentPage == Page.Icons)
            AnimatedVisibility(
                currentPage == Page.Icons,
                enter = fadeIn(tween(180, easing = LinearEasing)),
                exit = fadeOut(tween(90, easing = LinearEasing)),
            ) {
                AppContent.iconsContent(this)
            }
        }
        // Search results occupy the area above tabs
        AnimatedVisibility(
            currentPage == Page.Icons,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(180, easing = LinearEasing)),
            exit = fadeOut(tween(90, easing = LinearEasing)),
        ) {
            // The padding keeps results between the top search bar (74 dp below the status bar)
            // and the tabs (84 dp above the navigation bar).
            IconSearchResults(
                backdrop = backdrop,
                query = iconsSearchQuery,
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 74.dp, end = 20.dp, bottom = 84.dp),
            )
        }
        // Search bar for the icons page
        AnimatedVisibility(
            currentPage == Page.Icons,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(tween(180, easing = LinearEasing)),
            exit = fadeOut(tween(90, easing = LinearEasing)),
        ) {
            SearchBar(
                backdrop = backdrop,
                query = iconsSearchQuery,
                onQueryChange = { iconsSearchQuery = it },
                expanded = iconsSearchActive,
                onExpandedChange = { iconsSearchActive = it },
            )
        }

        AnimatedVisibility(
            currentPage == Page.About,
            enter = fadeIn(tween(180, easing = LinearEasing)),
            exit = fadeOut(tween(90, easing = LinearEasing)),
        ) {
            AboutPage(
                backdrop = backdrop,
                hasNewVersion = hasNewVersion,
                currentVersion = currentVersion,
                dialog = aboutDialog,
                onDialogChange = { aboutDialog = it },
                toast = aboutToast,
                onToastChange = { aboutToast = it },
                onCardClick = { onCardClick(context, it) },
                onCheckUpdate = {
                    checkForUpdate(scope, { hasNewVersion = it }, { updateMinimized = it }, { updateState = it }, currentVersion)
                },
            )
        }
        AnimatedVisibility(
            currentPage == Page.Wallpaper,
            enter = fadeIn(tween(180, easing = LinearEasing)),
            exit = fadeOut(tween(90, easing = LinearEasing)),
        ) {
            // Setting an index is the only thing that opens the preview overlay further down.
            WallpaperGallery(onOpen = { idx -> previewWallpaperIndex = idx })
        }
        AnimatedVisibility(
            currentPage == Page.Request,
            enter = fadeIn(tween(180, easing = LinearEasing)),
            exit = fadeOut(tween(90, easing = LinearEasing)),
        ) {
            RequestPage(
                backdrop = backdrop,
                common = requestableApps,
                system = systemApps,
                searchQuery = requestSearchQuery,
                searchActive = requestSearchActive,
            )
        }
        // Search bar for the request page
        AnimatedVisibility(
            currentPage == Page.Request,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(tween(180, easing = LinearEasing)),
            exit = fadeOut(tween(90, easing = LinearEasing)),
        ) {
            SearchBar(
                backdrop = backdrop,
                query = requestSearchQuery,
                onQueryChange = { requestSearchQuery = it },
                expanded = requestSearchActive,
                onExpandedChange = { requestSearchActive = it },
            )
        }

        // Tabs
        GlassTabs(
            backdrop = backdrop,
            current = currentPage,
            badge = hasNewVersion,
            onSelected = {
                requestSearchQuery = ""; requestSearchActive = false;
                iconsSearchQuery = ""; iconsSearchActive = false;
                previewWallpaperIndex = null; currentPage = it
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )

        // Wallpaper preview
        AnimatedVisibility(
            previewWallpaperIndex != null,
            enter = fadeIn(tween(180, easing = LinearEasing)),
            exit = fadeOut(tween(90, easing = LinearEasing)),
        ) {
            // previewWallpaperIndex gives the tapped wallpaper at once; previewFlyFrom covers the
            // exit animation, while the index is already null.
            WallpaperPreview(
                backdrop = backdrop,
                index = previewWallpaperIndex ?: previewFlyFrom,
                onDismiss = { previewWallpaperIndex = null },
            )
        }

        // Update dialog, or a small pill while minimized
        val ui = updateState
        // ui is a local copy of updateState, so the is-check in onDismiss smart-casts and tests
        // the state shown in this composition.
        if (!updateMinimized) {
            if (ui != null) {
                // onDismiss follows the same rule as the back handler: a download minimizes, and
                // anything else clears the state.
                UpdateDialog(
                    backdrop = backdrop,
                    state = ui,
                    currentVersion = currentVersion,
                    onDismiss = {
                        if (ui is UpdateUi.Downloading) updateMinimized = true
                        else updateState = null
                    },
                    onDownload = { info -> downloadRelease(scope, { updateState = it }, context, { downloadJob = it }, info) },
                    onInstall = { file -> installRelease(context, { updateState = it }, { updateMinimized = it }, file) },
                    onRetry = { checkForUpdate(scope, { hasNewVersion = it }, { updateMinimized = it }, { updateState = it }, currentVersion) },
                    onMinimize = { updateMinimized = true },
                    onCancelDownload = { cancelDownload(downloadJob, { updateState = it }, { updateMinimized = it }) },
                )
            }
        } else {
            if (ui != null) {
                // Restoring flips only the minimized flag. updateState and the download job stay
                // as they are, so the full dialog reappears with current progress.
                UpdateMiniPill(
                    backdrop = backdrop,
                    state = ui,
                    onRestore = { updateMinimized = false },
                )
            }
        }

        // Loading overlay — on top of all content including tabs
        AnimatedVisibility(
            visible = !splashDone,
            enter = fadeIn(tween(0)),
            exit = fadeOut(tween(350)),
        ) {
            // Drawn last so it covers even the tabs. Its enter tween is 0 ms, so it shows at full
            // opacity on the first frame.
            AppContent.splashContent(this)
        }
    }
}
