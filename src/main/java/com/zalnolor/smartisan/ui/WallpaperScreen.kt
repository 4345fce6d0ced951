/*
 * Renders a two-column gallery of bundled wallpaper assets, a full-screen pager preview with zoom
 * and pan, and a dialog that copies the chosen asset into the shared image store. The gallery
 * reports a tapped position through onOpen, and WallpaperPreview opens its pager at that position,
 * so both depend on the same Wallpapers order. Both screens get images from rememberWallpaper,
 * which decodes on the IO dispatcher through decodeWallpaperBitmap at a width suited to where the
 * image is shown. Zoom scale lives in the preview's per-page map and flows down to ZoomablePage,
 * which reports changes back and clamps its pan offset with anchored. The 1.02 threshold
 * separating zoomed from unzoomed is repeated in each of these places.
 */
package com.zalnolor.smartisan.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order fixes each wallpaper's index: the gallery reports positions in this list and the pager
 * reads the same list, so reordering changes which image a tap opens. The first argument is a file
 * name under the assets "wallpapers/" folder; the second is used as content description and as the
 * saved file's name.
 */
private val Wallpapers = listOf(
    Wallpaper("wall_forest.jpg", "森林湖泊"),
    Wallpaper("wall_sea.jpg", "翡翠海"),
    Wallpaper("wall_blue.jpg", "静谧蓝"),

    Wallpaper("wall_santorini.jpg", "圣托里尼"),

    Wallpaper("wall_01.jpg", "壁纸 1"), Wallpaper("wall_02.jpg", "壁纸 2"),
    Wallpaper("wall_03.jpg", "壁纸 3"), Wallpaper("wall_04.jpg", "壁纸 4"),
    Wallpaper("wall_05.jpg", "壁纸 5"), Wallpaper("wall_06.jpg", "壁纸 6"),
    Wallpaper("wall_07.jpg", "壁纸 7"), Wallpaper("wall_08.jpg", "壁纸 8"),
    Wallpaper("wall_09.jpg", "壁纸 9"), Wallpaper("wall_10.jpg", "壁纸 10"),
    Wallpaper("wall_11.jpg", "壁纸 11"), Wallpaper("wall_12.jpg", "壁纸 12"),
    Wallpaper("wall_13.jpg", "壁纸 13"), Wallpaper("wall_14.jpg", "壁纸 14"),
    Wallpaper("wall_15.jpg", "壁纸 15"), Wallpaper("wall_16.jpg", "壁纸 16"),
    Wallpaper("wall_17.jpg", "壁纸 17"), Wallpaper("wall_18.jpg", "壁纸 18"),
    Wallpaper("wall_19.jpg", "壁纸 19"), Wallpaper("wall_20.jpg", "壁纸 20"),
    Wallpaper("wall_21.jpg", "壁纸 21"), Wallpaper("wall_22.jpg", "壁纸 22"),
    Wallpaper("wall_23.jpg", "壁纸 23"), Wallpaper("wall_24.jpg", "壁纸 24"),
    Wallpaper("wall_25.jpg", "壁纸 25"), Wallpaper("wall_26.jpg", "壁纸 26"),
    Wallpaper("wall_27.jpg", "壁纸 27"), Wallpaper("wall_28.jpg", "壁纸 28"),
    Wallpaper("wall_29.jpg", "壁纸 29"), Wallpaper("wall_30.jpg", "壁纸 30"),
    Wallpaper("wall_31.jpg", "壁纸 31"), Wallpaper("wall_32.jpg", "壁纸 32"),
    Wallpaper("wall_33.jpg", "壁纸 33"), Wallpaper("wall_34.jpg", "壁纸 34"),
    Wallpaper("wall_35.jpg", "壁纸 35"),
)

// Bitmap cache sized to a quarter of max memory, clamped to 24–64 MB.
internal val WallpaperCache: LruCache<String, Bitmap> by lazy {
    // Example: a 192 MB heap gives 48 MB, while a 512 MB heap gives 128 MB and is clamped to 64
    // MB, which still fits the Int the constructor takes.
    val cacheBytes = (Runtime.getRuntime().maxMemory() / 4).coerceIn(24L * 1024 * 1024, 64L * 1024 * 1024)
    object : LruCache<String, Bitmap>(cacheBytes.toInt()) {
        // Measuring entries in allocated bytes makes the maximum above a byte budget rather than
        // an entry count.
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }
}

/**
 * Lays out the grid with cards sized so two rows fill the space left after insets, plus a hint
 * line below; tapping a card calls onOpen with that wallpaper's index in Wallpapers.
 */
@Composable
fun WallpaperGallery(onOpen: (Int) -> Unit) {
    val c = LocalAppColors.current
    val ctx = LocalContext.current
    val showFrameMeter = remember { mutableStateOf(false) }
    // Resets only on reaching three, so taps spread over any length of time still add up.
    val tapCount = remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val sheetInset = 16.dp
    // The grid below spaces its cells by the same gap, so the computed card size matches the
    // laid-out cells.
    val cardGap = 10.dp
    // Grid content starts below the status bar.
    val statusPadTop = WindowInsets.statusBars.asPaddingValues()
        .calculateTopPadding() + 10.dp

    // maxWidth and maxHeight here already exclude the navigation bar, side padding and the 78.dp
    // bottom padding, so the card math uses only the remaining area.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(start = sheetInset, end = sheetInset, bottom = 78.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Card aspect ratio chosen so that two rows fill the visible grid height.
        val headerH = 44.dp
        val topPad = statusPadTop
        val cardW = (maxWidth - cardGap) / 2
        // Example: maxWidth 360.dp, maxHeight 700.dp and a 24.dp status bar (topPad 34.dp) give
        // cardW 175.dp and rowH (700 − 34 − 44 − 10) / 2 = 306.dp.
        val rowH = (maxHeight - topPad - headerH - cardGap) / 2
        // Dp divided by Dp is a plain Float, taken by aspectRatio as width over height; the
        // example gives about 0.57.
        val gridRatio = cardW / rowH
        // Cards decode at their own pixel width; at density 3 a 175.dp card asks for 525 px.
        val decodeWidth = with(density) { cardW.toPx() }.toInt()
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives the grid all height not used by the spacer and hint, and it scrolls
            // within that area.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(top = topPad, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(cardGap),
                horizontalArrangement = Arrangement.spacedBy(cardGap)
            ) {
                // The index passed on is the list position the preview uses as its initial page.
                itemsIndexed(Wallpapers) { index, wp ->
                    WallpaperCard(index, wp.asset, wp.name, gridRatio, decodeWidth, c.card, onOpen)
                }
            }
            Spacer(Modifier.height(14.dp))

            // Three taps on the hint toggle the frame meter.
            val hintInteractionSource = remember { MutableInteractionSource() }
            Box(
                Modifier.clickable(hintInteractionSource, indication = null) {
                    tapCount.value += 1
                    if (tapCount.value >= 3) {
                        tapCount.value = 0
                        // Flipping this adds or removes FrameMeter from composition, which starts
                        // or cancels its sampling loop.
                        showFrameMeter.value = !showFrameMeter.value
                        val msg = if (showFrameMeter.value) "\u5e27\u7387\u68c0\u6d4b\u5df2\u5f00\u542f" else "\u5e27\u7387\u68c0\u6d4b\u5df2\u5173\u95ed"
                        // Shows one of two fixed messages depending on the new state.
                        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                    }
                },
                contentAlignment = Alignment.TopStart
            ) {
                Label("\u6ed1\u52a8\u6d4f\u89c8 · \u70b9\u51fb\u67e5\u770b\u5927\u56fe", color = c.text.copy(alpha = 0.4f), fontSize = 12.sp)
            }
        }
        // Drawn after the Column in the same box, so the meter overlays the top of the grid
        // instead of taking layout space.
        if (showFrameMeter.value) {
            FrameMeter(Modifier.align(Alignment.TopCenter).padding(top = topPad + 6.dp))
        }
    }
}

@Composable
internal fun WallpaperCard(
    index: Int,
    asset: String,
    name: String,
    ratio: Float,
    decodeWidth: Int,
    placeholder: Color,
    onOpen: (Int) -> Unit,
) {
    // Null until the background decode finishes, or for good if it fails; the placeholder color
    // shows meanwhile.
    val bitmap = rememberWallpaper(asset, decodeWidth)
    val cardInteraction = remember { MutableInteractionSource() }
    // Clip comes before background so the placeholder also has rounded corners; indication = null
    // gives taps no visual feedback.
    Box(
        Modifier
            .aspectRatio(ratio)
            .clip(RoundedCornerShape(18.dp))
            .background(placeholder)
            .clickable(cardInteraction, indication = null) { onOpen(index) },
        contentAlignment = Alignment.TopStart
    ) {
        if (bitmap != null) {
            // Crop fills the card's ratio, cutting off whichever edges overflow.
            Image(
                bitmap = bitmap,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Returns null first and the image once decoded; the asset and reqWidth keys restart the decode
 * when either changes, and leaving composition cancels it.
 */
@Composable
private fun rememberWallpaper(asset: String, reqWidth: Int): ImageBitmap? {
    val ctx = LocalContext.current
    // Decode off the main thread and publish the result as state.
    val bitmap = produceState<Bitmap?>(initialValue = null, asset, reqWidth) {
        // Asset reads block, so decoding runs on the IO dispatcher; a failed decode leaves the
        // state null.
        value = withContext(Dispatchers.IO) { loadWallpaperBitmap(ctx, asset, reqWidth) }
    }.value
    return bitmap?.asImageBitmap()
}

@Composable
private fun FrameMeter(modifier: Modifier = Modifier) {
    // Samples frame-to-frame intervals and shows p50 / p90 and the slow-frame
    // count about once per second.
    val ctx = LocalContext.current
    // Any lookup failure or a null version name becomes an empty string.
    val versionName = remember {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
            .getOrNull().orEmpty()
    }
    val text = remember { mutableStateOf("\u5e27\u7387\u91c7\u6837\u4e2d\u2026") }

    // Each withFrameNanos call suspends until the next frame, so the loop takes one sample per
    // frame while the meter is composed.
    LaunchedEffect(Unit) {
        val windowSize = 240
        // Ring buffer of frame intervals in nanoseconds; idx keeps counting past 240 and the
        // modulo wraps writes onto the oldest slot.
        val deltas = LongArray(windowSize)
        var lastFrame = 0L
        var idx = 0
        var start = 0L
        while (true) {
            val now = withFrameNanos { it }
            // The first frame has no predecessor, so no interval is recorded for it.
            if (lastFrame != 0L) {
                deltas[idx % windowSize] = now - lastFrame
                idx++
            }
            lastFrame = now
            // start begins at 0, so the first check can pass at once while too few samples exist;
            // later checks fire once per second of frame time.
            if (now - start >= 1_000_000_000L) {
                // Past 240 samples every slot holds a recent interval; ring order does not matter
                // because the copy is sorted.
                val n = minOf(idx, windowSize)
                // With fewer than 8 samples the previous text stays.
                if (n >= 8) {
                    val arr = deltas.copyOf(n)
                    arr.sort()
                    val p50 = arr[n / 2] / 1e6f
                    // Example: n = 240 reads index 216 here and 120 for p50; n = 9 gives 8.1 → 8,
                    // and the cap keeps the index at most n − 1. Dividing by 1e6 gives
                    // milliseconds, truncated by toInt.
                    val p90 = arr[(n * 0.9f).toInt().coerceAtMost(n - 1)] / 1e6f
                    // Intervals over 32 ms count as slow.
                    val slow = arr.count { it > 32_000_000L }
                    text.value = "v$versionName \u00b7 \u4e3b\u7ebf\u7a0b\u8fd1${n}\u5e27 p50=${p50.toInt()}ms p90=${p90.toInt()}ms \u6162\u5e27=$slow"
                }
                // Only the timer resets; buffered samples stay, so a report can cover more than
                // the last second.
                start = now
                lastFrame = now
            }
        }
    }
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Label(text.value, color = Color.White, fontSize = 11.sp)
    }
}

/**
 * A single tap calls onDismiss and a long press opens the download dialog for the current page;
 * backdrop is only passed on to the dialog's panel.
 */
@Composable
fun WallpaperPreview(backdrop: Backdrop, index: Int, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Open at the tapped wallpaper.
    val pagerState = rememberPagerState(initialPage = index) { Wallpapers.size }
    val showDownload = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Holds asset and name while the permission request is out, because the launcher callback runs
    // later and must know what to save.
    val pendingSave = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Per-page zoom scale, kept while paging away.
    val scales = remember { mutableStateMapOf<Int, Float>() }
    // Read from the pager's current page on each recomposition, so the dialog and hint follow page
    // changes.
    val current = Wallpapers[pagerState.currentPage]
    // Pages with no map entry count as unzoomed.
    val currentScale = scales[pagerState.currentPage] ?: 1f

    // saving is set before launching so the confirm guard ignores presses during the copy;
    // afterwards, on success or failure, it toasts, clears saving and closes the dialog.
    fun startSave(asset: String, name: String) {
        saving.value = true
        scope.launch {
            // saveWallpaper moves to the IO dispatcher itself, so this coroutine stays on the main
            // thread for the toast and state writes.
            val ok = saveWallpaper(ctx, asset, name)
            Toast.makeText(ctx, if (ok) "已保存: $name" else "保存失败", Toast.LENGTH_SHORT).show()
            saving.value = false
            showDownload.value = false
        }
    }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val save = pendingSave.value
        // Cleared before acting so a later result never reuses an old request.
        pendingSave.value = null
        if (granted && save != null) {
            startSave(save.first, save.second)
        } else {
            // A denial, or a result with no pending request, closes the dialog; the toast appears
            // only on denial.
            showDownload.value = false
            saving.value = false
            if (!granted) {
                Toast.makeText(ctx, "\u9700\u8981\u5b58\u50a8\u6743\u9650\u624d\u80fd\u4fdd\u5b58", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Enabled only while the dialog shows, so back closes the dialog first; otherwise the event
    // goes to handlers outside this screen.
    BackHandler(enabled = showDownload.value) { showDownload.value = false }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            // Pager scroll is off while zoomed so drags pan the image instead.
            userScrollEnabled = currentScale <= 1.02f,
        ) { page ->
            val wp = Wallpapers[page]
            // Full-screen preview decodes at up to 1440 px width.
            val bitmap = rememberWallpaper(wp.asset, reqWidth = 1440)
            // Each page reads and writes its own map entry, so its zoom persists after swiping
            // away and back.
            val scale = scales[page] ?: 1f
            ZoomablePage(
                bitmap = bitmap,
                contentDescription = wp.name,
                scale = scale,
                onScaleChange = { scales[page] = it },
                onSingleTap = onDismiss,
                onLongPress = { showDownload.value = true },
            )
        }

        // Hint \u2014\u2014 \u70b9\u51fb / \u957f\u6309\u52a8\u4f5c\u63d0\u793a
        Box(Modifier.fillMaxWidth().align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 26.dp), contentAlignment = Alignment.Center) {
            // The hint switches at the same 1.02 threshold; the page counter is 1-based.
            Label(
                if (currentScale > 1.02f) "${pagerState.currentPage + 1} / ${Wallpapers.size} \u00b7 \u62d6\u52a8\u67e5\u770b \u00b7 \u53cc\u51fb\u8fd8\u539f"
                else "${pagerState.currentPage + 1} / ${Wallpapers.size} \u00b7 \u53cc\u51fb\u653e\u5927 \u00b7 \u53cc\u6307\u7f29\u653e \u00b7 \u957f\u6309\u4e0b\u8f7d",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 12.sp
            )
        }

        // Download confirmation dialog
        if (showDownload.value) {
            DownloadDialog(
                backdrop = backdrop,
                name = current.name,
                saving = saving.value,
                onDismiss = { showDownload.value = false },
                onConfirm = {
                    if (saving.value) return@DownloadDialog
                    val perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
                        androidx.core.content.ContextCompat.checkSelfPermission(ctx, perm) !=
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                    ) {
                        // Below API 29 without the storage permission the request is parked and
                        // the save starts from the launcher callback; otherwise it starts at once.
                        pendingSave.value = current.asset to current.name
                        permLauncher.launch(perm)
                    } else {
                        startSave(current.asset, current.name)
                    }
                }
            )
        }
    }
}

// Zoomable image: the scale is owned by the caller; this page handles taps,
// long-press, pinch zoom and panning while zoomed.
@Composable
private fun ZoomablePage(
    bitmap: ImageBitmap?,
    contentDescription: String,
    scale: Float,
    onScaleChange: (Float) -> Unit,
    onSingleTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    // Pan offset, clamped so the image edges stay within the container.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Set by onSizeChanged; before the first layout it is zero, so the pan clamp allows no
    // movement.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    // Latest scale for the long-lived gesture handlers.
    val liveScale = rememberUpdatedState(scale)
    // Scales at or below 1.02 count as unzoomed, matching the pager and anchored.
    val zooming = scale > 1.02f

    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { containerSize.value = it }
            .pointerInput(zooming) {
                // Keyed on zooming, so the detector restarts when the page crosses the threshold
                // and its double-tap branch reads the current state.
                detectTapGestures(
                    onDoubleTap = {
                        if (zooming) {
                            offset.value = Offset.Zero
                            // The offset resets with the scale so the image returns centered.
                            onScaleChange(1f)
                        } else {
                            // From unzoomed a double tap jumps to 2x; the offset is already zero,
                            // because anchored forces it there at or below the threshold.
                            onScaleChange(2f)
                        }
                    },
                    onLongPress = { onLongPress() },
                    onTap = { onSingleTap() },
                )
            }
            // Pan only while zoomed.
            .pointerInput(scale) {
                // The scale key restarts this block on each scale change; unzoomed it returns
                // without listening, so horizontal drags reach the pager.
                if (!zooming) return@pointerInput
                detectDragGestures { change, drag ->
                    change.consume()
                    // Each drag delta is added to the offset and clamped at the latest scale.
                    offset.value = anchored(containerSize.value, liveScale.value, offset.value + drag)
                }
            }
            .pointerInput(Unit) {
                // Keyed on Unit, so this handler lives for the whole page and reads scale through
                // liveScale rather than a captured value.
                awaitEachGesture {
                    // requireUnconsumed = false lets pinch tracking start even when the tap or
                    // drag detectors consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        // Only events with two or more pressed pointers zoom; single-finger moves
                        // are left to the drag and tap handlers.
                        if (event.changes.count { it.pressed } >= 2) {
                            val zoom = event.calculateZoom()
                            if (zoom != 1f) {
                                // Zoom is relative per event: scale 1.5 with factor 1.2 gives 1.8;
                                // pinching in stops at 1.
                                val newScale = (liveScale.value * zoom).coerceAtLeast(1f)
                                onScaleChange(newScale)
                                // A smaller scale tightens the pan limits, so the offset is
                                // re-clamped.
                                offset.value = anchored(containerSize.value, newScale, offset.value)
                                // Consuming the changes keeps the pinch from also acting as a drag
                                // or pager swipe.
                                event.changes.forEach { it.consume() }
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = contentDescription,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Scale applies about the layer center and translation is in pixels, the
                        // same units as the drag deltas and anchored.
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.value.x
                        translationY = offset.value.y
                    }
            )
        }
    }
}

/**
 * Example: a 1080 × 2340 container at scale 2 allows offsets up to ±540 and ±1170, how far the
 * scaled container extends past each edge. Limits come from the container, not the fitted image.
 */
internal fun anchored(container: IntSize, scale: Float, off: Offset): Offset {
    if (scale <= 1.02f) return Offset.Zero
    val maxX = container.width * (scale - 1f) / 2f
    val maxY = container.height * (scale - 1f) / 2f
    return Offset(off.x.coerceIn(-maxX, maxX), off.y.coerceIn(-maxY, maxY))
}

/**
 * Tapping the dimmed backdrop calls onDismiss and the button calls onConfirm; saving only changes
 * the label, and the caller decides whether to ignore repeated confirms.
 */
@Composable
private fun DownloadDialog(
    backdrop: Backdrop,
    name: String,
    saving: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val c = LocalAppColors.current
    val dismissInteraction = remember { MutableInteractionSource() }
    val confirmInteraction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(dismissInteraction, indication = null) { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        GlassPanel(
            backdrop = backdrop,
            modifier = Modifier
                .padding(horizontal = 40.dp)
                .widthIn(max = 320.dp),
            cornerRadius = 34.dp,
            onClick = {}
        ) {
            Column(Modifier.padding(22.dp), horizontalAlignment = Alignment.Start) {
                Label("下载壁纸", color = c.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Label("$name · 保存到相册", color = c.text.copy(alpha = 0.6f), fontSize = 13.sp)
                Spacer(Modifier.height(20.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(CircleShape)
                        .background(c.accent)
                        .clickable(confirmInteraction, indication = null) { onConfirm() },
                    contentAlignment = Alignment.Center
                ) {
                    Label(
                        if (saving) "保存中…" else "下载",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                }
            }
        }
    }
}

/**
 * Copies the raw asset bytes into a new MediaStore image row, without decoding; returns true only
 * if the row was created and the copy finished.
 */
internal suspend fun saveWallpaper(ctx: Context, asset: String, name: String): Boolean = withContext(Dispatchers.IO) {
    val resolver = ctx.contentResolver
    val isQ = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
    val values = ContentValues().apply {
        put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "$name.jpg")
        put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        if (isQ) {
            put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Smartisan IconPack")
            // On API 29+, IS_PENDING 1 hides the entry from other apps until it is cleared after
            // the copy.
            put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    // A null insert result means no row exists, so there is nothing to clean up.
    val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext false
    // A missing output stream (the inner use yields null) and any thrown exception both make ok
    // false.
    val ok = runCatching {
        ctx.assets.open("wallpapers/$asset").use { input ->
            resolver.openOutputStream(uri)?.use { output -> input.copyTo(output) }
        } != null
    }.getOrDefault(false)
    if (!ok) {
        // Removes the row created by insert so a failed save leaves no empty entry.
        resolver.delete(uri, null, null)
        return@withContext false
    }
    if (isQ) {
        // Clearing IS_PENDING publishes the finished file.
        val done = ContentValues().apply { put(android.provider.MediaStore.Images.Media.IS_PENDING, 0) }
        resolver.update(uri, done, null, null)
    } else {
        // Below API 29 there is no pending flag; a media scan request is sent instead, for the path
        // that MediaStore gave the inserted row.
        val path = resolver.query(uri, arrayOf(android.provider.MediaStore.Images.Media.DATA), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        android.media.MediaScannerConnection.scanFile(ctx, arrayOf(path), arrayOf("image/jpeg"), null)
    }
    true
}

/**
 * Returns null if the asset cannot be opened or decoded.
 */
internal fun decodeWallpaperBitmap(ctx: Context, asset: String, reqWidth: Int): Bitmap? {
    // Two-pass decode: read the bounds first, then decode with the largest
    // power-of-two inSampleSize that keeps the width at or above reqWidth.
    val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // The bounds pass only fills boundsOpts; runCatching keeps an open failure from throwing here,
    // and the second pass then returns null.
    runCatching { ctx.assets.open("wallpapers/$asset").use { BitmapFactory.decodeStream(it, null, boundsOpts) } }
    var sample = 1
    // Example: a 4000 px wide image with reqWidth 1440 stops at sample 2 (2000 px, since 1000 <
    // 1440); with reqWidth 525 it reaches sample 4 (1000 px, since 500 < 525). Height shrinks by
    // the same factor.
    while (boundsOpts.outWidth / (sample * 2) >= reqWidth) sample *= 2

    val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
    return runCatching {
        ctx.assets.open("wallpapers/$asset").use { input -> BitmapFactory.decodeStream(input, null, decodeOpts) }
    }.getOrNull()
}
