/*
 * Draws a floating glass bottom tab bar with a pill indicator that slides between tabs on a spring
 * and can be dragged. Three pieces of state drive it: a float position pos, an integer target with
 * a settle tick, and a press progress animatable. One effect springs pos toward target, one copies
 * the outside page into target, and a frame loop turns pos motion into a stretch of the pill. The
 * bar is drawn twice, once visibly and once as an invisible, accent-tinted layer backdrop, so the
 * pill, which samples the page backdrop and that layer together, shows accent icons through its
 * lens.
 */
package com.zalnolor.smartisan.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.InnerShadow
import com.kyant.backdrop.shadow.Shadow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * Color value for the badge dot on the About tab, passed to Color(Long).
 */
private const val BadgeColor = 0xFFFF3B30

/**
 * current is the page chosen from outside. onSelected is only called once a settle animation
 * finishes with no drag active, so the caller hears about a new page after the pill has landed.
 */
@Composable
internal fun GlassTabs(
    backdrop: Backdrop,
    current: Page,
    badge: Boolean,
    onSelected: (Page) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    val accent = colors.accent
    // tabsBackdrop records the hidden accent row further down. pillBackdrop layers it with the
    // page backdrop, so the pill refracts both the content behind the bar and accent-colored
    // copies of the tabs.
    val tabsBackdrop = rememberLayerBackdrop()
    val pillBackdrop = rememberCombinedBackdrop(backdrop, tabsBackdrop)

    val scope = rememberCoroutineScope()
    val view = LocalView.current

    // Press progress, where 0 means at rest. It scales the whole bar, drives the pill's lens,
    // highlight, shadow and surface tint, and keeps the frame loop awake while above 0.
    val press = remember { Animatable(0f) }
    // Spring with damping 0.5, stiffness 300 and visibility threshold 0.001, handed to the drag
    // handler for press.
    val pressSpec = remember { spring<Float>(0.5f, 300f, 0.001f) }
    // Pointer offset shared between the drag handler and the press ring drawing.
    val pressPos = remember { mutableStateOf(Offset.Zero) }

    // The glass tint at 40% opacity, so the blurred backdrop still shows through the bar.
    val barColor = colors.glassTint.copy(alpha = 0.4f)

    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp
    // Worked example with four pages: 68 × 4 + 8 = 280dp. On a 360dp screen the cap is 360 − 72 =
    // 288dp, so the bar is 280dp wide. On a 320dp screen the cap of 248dp wins.
    val width = minOf(68.dp * Page.entries.size + 8.dp, screenWidthDp - 72.dp)
    val barHeight = 52.dp
    val pad = 16.dp
    // For a 280dp bar with four pages, each slot is (280 − 32) / 4 = 62dp. The pill is then
    // 80.6dp, wider than a slot so it overlaps its neighbours, and 44dp tall, leaving 4dp above
    // and below inside the 52dp bar.
    val slotWidth = (width - pad * 2) / Page.entries.size
    val pillWidth = slotWidth * 1.3f
    val pillHeight = barHeight - 8.dp
    // The outer box is 12dp taller than the bar, which sits at its bottom. This extra height is
    // passed to the press ring and pill layout.
    val totalHeight = 64.dp
    val maxIndex = Page.entries.lastIndex

    val selectedIndex = Page.entries.indexOf(current)
    // Tab 指示器的当前位置（浮点下标，可在两个 tab 之间任意中间值）。
    // 拖拽时由指针位置直接驱动；松手/点击时由 settle 动画接管到目标下标。
    val pos = remember { mutableFloatStateOf(selectedIndex.toFloat()) }
    // settle 动画的目标下标，决定回弹落到哪个 tab。
    val target = remember { mutableIntStateOf(selectedIndex) }
    // settle 动画的世代号：与 target 一起作为 settle 协程的 key，递增即从当前 pos 重新开始 settle。
    val settleTick = remember { mutableIntStateOf(0) }
    // 当前 settle 动画所在的 Job。
    val settleJob = remember { mutableStateOf<Job?>(null) }
    // While true, a finished settle does not report a page, and the frame loop never goes idle.
    val isDragging = remember { mutableStateOf(false) }
    // 胶囊形变：stretch 随 pos 的速度与落后 target 的距离变化，direction 表示形变方向（正/负）。
    val stretch = remember { mutableFloatStateOf(0f) }
    // Only ever overwritten with a sign, so it stays at ±1 unless a sign of exactly 0 is written.
    val dragDirection = remember { mutableFloatStateOf(1f) }

    // pos 动画：以 target 与 settleTick 为 key，从当前 pos 弹簧动画到 target。
    LaunchedEffect(readTarget(target), readSettleTick(settleTick)) {
        // The Job is stored in settleJob, which is also handed to the drag handler.
        setSettleJob(settleJob, currentCoroutineContext().job)
        // Starts from the current pos with zero initial velocity, using a spring with damping 0.85
        // and stiffness 900. If target or settleTick changes mid-flight, this coroutine is
        // cancelled before reaching onSelected, and the new run resumes from wherever pos stopped,
        // so the pill never jumps and an abandoned target is never reported.
        animate(readPos(pos), readTarget(target).toFloat(), 0f, spring(0.85f, 900f)) { value, _ ->
            writePos(pos, value)
        }
        // 仅非拖拽时才把 target 对应的 page 回调给外部。
        if (!isDragging.value) onSelected(Page.entries[readTarget(target)])
    }

    // page -> target 同步：外部 page 与 target 不一致时更新 target 并递增 settleTick，触发 settle。
    LaunchedEffect(current) {
        // This comparison stops a feedback loop. When a finished settle reports its page and the
        // caller passes it back as current, i already equals target, so no second settle starts.
        val i = Page.entries.indexOf(current)
        if (i != readTarget(target)) {
            writeTarget(target, i)
            writeSettleTick(settleTick, readSettleTick(settleTick) + 1)
        }
    }

    // 拖拽形变：每帧由 pos 的速度与落后 target 的距离算出目标形变量并平滑过渡。
    LaunchedEffect(Unit) {
        // Baseline position and timestamp for the first speed measurement.
        var prev = readPos(pos)
        var lastNanos = withFrameNanos { it }
        while (true) {
            val needIdle = !readDragging(isDragging) &&
                readPos(pos) == readTarget(target).toFloat() &&
                readStretch(stretch) == 0f &&
                press.value == 0f
            if (needIdle) {
                // 空闲时不占帧循环：只等状态再次变化，
                // 避免空闲界面一直高频刷帧。
                snapshotFlow {
                    // This is the idle test inverted. stretch only moves toward targets clamped to
                    // 0..0.2, so it never goes below zero, and checking > 0 here matches checking
                    // == 0 there.
                    readDragging(isDragging) ||
                        readPos(pos) != readTarget(target).toFloat() ||
                        readStretch(stretch) > 0f ||
                        press.value > 0f
                }.first { it }
                // 休眠期间 pos 不连续，重置上一帧位置与时间，避免首帧算出假速度。
                prev = readPos(pos)
                lastNanos = withFrameNanos { it }
            } else {
                withFrameNanos { now ->
                    val dt = ((now - lastNanos) / 1e9f).coerceAtLeast(0.0001f)
                    // Example: if pos moves 0.05 over a 16ms frame, speed is 0.05 / 0.016 = 3.125
                    // tabs per second.
                    val speed = (readPos(pos) - prev) / dt // 带符号速度（tab/秒）
                    val dist = abs(readPos(pos) - readTarget(target)) // 落后于 target 的距离
                    // Example: dist 0.3 gives 0.135, and speed 3.125 gives about 0.52. The larger
                    // value, 0.52, is then clamped to the 0.2 maximum.
                    val targetStretch = max(dist * 0.45f, abs(speed) / 6f).coerceIn(0f, 0.2f)
                    // Smoothing factor that scales with frame time. At 16ms, k = 0.352, so stretch
                    // covers about a third of the gap each frame. Any frame of about 45ms or
                    // longer gives k = 1, and stretch snaps straight to its target.
                    val k = min(1f, dt * 22f)
                    val newStretch = readStretch(stretch) + (targetStretch - readStretch(stretch)) * k
                    // Snapping once within 0.0005 lets stretch reach exactly targetStretch,
                    // including 0, so the exact equality in the idle test can be met and the loop
                    // can sleep.
                    writeStretch(stretch, if (abs(targetStretch - newStretch) < 0.0005f) targetStretch else newStretch)
                    // 有明显位移时沿速度方向；否则拖拽中按 pos 相对 target 的方向。
                    if (abs(speed) > 0.15f) {
                        writeDirection(dragDirection, sign(speed))
                    } else if (readDragging(isDragging) && readPos(pos) != readTarget(target).toFloat()) {
                        writeDirection(dragDirection, sign(readPos(pos) - readTarget(target)))
                    }
                    // Saved for the next frame's speed and dt.
                    prev = readPos(pos)
                    lastNanos = now
                }
            }
        }
    }

    // The handler is rebuilt only when one of these keys changes. The state holders it receives
    // are remembered for the life of the composition.
    val dragHandler = remember(slotWidth, maxIndex, scope, press, view) {
        tabDragHandler(
            slotWidth, scope, view, maxIndex, pressPos, press, pressSpec,
            pos, target, isDragging, settleTick, settleJob,
        )
    }

    // Scale is read inside graphicsLayer, so press progress changes redraw the layer without
    // recomposing. Example: at progress 1 on a 280dp bar, scale = 16 / 280 + 1 ≈ 1.057, so the bar
    // grows by 16dp in width.
    Box(
        modifier
            .navigationBarsPadding()
            .padding(bottom = 16.dp) // 底导距离
            .size(width, totalHeight)
            .graphicsLayer {
                val progress = press.value
                val scale = 16.dp.toPx() / size.width * progress + 1f
                scaleX = scale
                scaleY = scale
            }
            .pointerInput(Unit, dragHandler),
    ) {
        // Glass bar surface: the page backdrop with vibrancy, an 8dp blur and a 24dp lens, tinted
        // by barColor.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .size(width, barHeight)
                .drawBackdrop(
                    backdrop = backdrop,
                    shape = { RoundedCornerShape(barHeight / 2) },
                    effects = {
                        vibrancy()
                        blur(8f.dp.toPx())
                        lens(24f.dp.toPx(), 24f.dp.toPx())
                    },
                    onDrawSurface = { drawRect(barColor) },
                ),
        )

        // 按压高亮层，始终参与组合。
        Canvas(
            Modifier
                .align(Alignment.BottomCenter)
                .size(width, barHeight)
                .clip(RoundedCornerShape(barHeight / 2)),
        ) {
            // Draws the press ring from press and the shared pointer offset, clipped to the
            // bar's rounded shape.
            drawPressRing(press, totalHeight, barHeight, pressPos, this)
        }

        // Visible tab row. Its padding and weights must match the hidden row below so that the two
        // sets of icons line up under the pill.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .size(width, barHeight)
                .padding(start = pad, top = 4.dp, end = pad, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Page.entries.forEachIndexed { index, item ->
                val selected = item == current
                // The click skips the ripple and goes through onTabClick with target and
                // settleTick, so taps take the same settle path as outside page changes. The
                // per-tab graphicsLayer scales each tab from pos.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onTabClick(index, target, settleTick) }
                        .semantics {
                            role = Role.Tab
                            // this is required because the local selected shadows the semantics
                            // property of the same name.
                            this.selected = selected
                            contentDescription = item.label
                        }
                        .graphicsLayer { tabScale(index, pos, this) },
                    contentAlignment = Alignment.Center,
                ) {
                    Box {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(
                                painter = painterResource(item.icon),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                colorFilter = ColorFilter.tint(if (selected) accent else colors.text),
                            )
                            Spacer(Modifier.height(2.dp))
                            Label(
                                text = item.label,
                                color = if (selected) accent else colors.text,
                                fontSize = 10.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                        // 角标：badge 为 true 时在“关于”tab 右上角显示红点。
                        if (item == Page.About && badge) {
                            // Offset slightly outside the icon column's top-end corner.
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(4.dp, (-2).dp)
                                    .size(6.dp)
                                    .background(Color(BadgeColor), CircleShape),
                            )
                        }
                    }
                }
            }
        }

        // The icons here are white, and the labels are then tinted by the inner graphicsLayer too,
        // so the layer the pill samples holds accent-colored icons and labels.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .alpha(0f) // 仅作为胶囊 backdrop 的采样源，自身不可见。
                .layerBackdrop(tabsBackdrop)
                .size(width, barHeight)
                .padding(start = pad, top = 4.dp, end = pad, bottom = 4.dp)
                .graphicsLayer(colorFilter = ColorFilter.tint(accent)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Every label uses the SemiBold weight and the same 20dp icons and spacing as the
            // visible row, so the text seen through the pill matches the selected style.
            Page.entries.forEach { item ->
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(
                            painter = painterResource(item.icon),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            colorFilter = ColorFilter.tint(Color.White),
                        )
                        Spacer(Modifier.height(2.dp))
                        Label(item.label, color = colors.text, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        // At rest (progress 0), the lens, highlight, shadow and inner shadow are all zero, and
        // only the flat 10% surface shows. As progress rises, that surface fades out and a faint
        // dark wash plus the refraction fade in. pillLayer receives pos, stretch and dragDirection
        // for the pill's per-frame layer.
        Box(
            Modifier
                .size(pillWidth, pillHeight)
                .drawBackdrop(
                    backdrop = pillBackdrop,
                    shape = { RoundedCornerShape(pillHeight / 2) },
                    effects = {
                        lens(
                            10f.dp.toPx() * press.value,
                            14f.dp.toPx() * press.value,
                            chromaticAberration = true,
                        )
                    },
                    highlight = {
                        Highlight.Default.copy(alpha = press.value)
                    },
                    shadow = { Shadow(alpha = press.value) },
                    innerShadow = {
                        InnerShadow(8f.dp * press.value, alpha = press.value)
                    },
                    layerBlock = {
                        pillLayer(pad, slotWidth, totalHeight, barHeight, pillHeight, press, pos, dragDirection, stretch, this)
                    },
                    onDrawSurface = {
                        drawRect(
                            if (colors.dark) Color.White.copy(alpha = 0.1f) else Color.Black.copy(alpha = 0.1f),
                            alpha = 1f - press.value,
                        )
                        drawRect(Color.Black.copy(alpha = 0.03f * press.value))
                    },
                ),
        )
    }
}

// State helpers for GlassTabs; the writers go through the setters in SmartisanIconsApp.kt.
private fun readPos(pos: MutableFloatState): Float = pos.floatValue
private fun writePos(pos: MutableFloatState, value: Float) = setFloatValue(pos, value)
private fun readTarget(target: MutableIntState): Int = target.intValue
private fun writeTarget(target: MutableIntState, index: Int) = setTarget(target, index)
private fun readSettleTick(settleTick: MutableIntState): Int = settleTick.intValue
private fun writeSettleTick(settleTick: MutableIntState, tick: Int) = setSettleTick(settleTick, tick)
private fun setSettleJob(settleJob: MutableState<Job?>, job: Job?) { settleJob.value = job }
private fun readDragging(dragging: MutableState<Boolean>): Boolean = dragging.value
private fun readStretch(stretch: MutableFloatState): Float = stretch.floatValue
private fun writeStretch(stretch: MutableFloatState, value: Float) = setFloatValue(stretch, value)
private fun writeDirection(direction: MutableFloatState, sign: Float) = setFloatValue(direction, sign)

private fun tabDragHandler(
    slotWidth: Dp, scope: CoroutineScope, view: View, maxIndex: Int, pressPos: MutableState<Offset>,
    press: Animatable<Float, AnimationVector1D>, pressSpec: SpringSpec<Float>, pos: MutableFloatState,
    target: MutableIntState, isDragging: MutableState<Boolean>, settleTick: MutableIntState,
    settleJob: MutableState<Job?>,
) = GlassTabsPointerHandler(
    slotWidth, scope, view, maxIndex, pressPos, press, pressSpec, pos, target, isDragging, settleTick, settleJob,
)

// A tap takes the settle path: new target, new tick.
private fun onTabClick(index: Int, target: MutableIntState, settleTick: MutableIntState) {
    writeTarget(target, index)
    GlassTabsPointerHandler.settle(settleTick)
}

// A tab grows by up to 8% as the pill comes within one slot of it.
private fun tabScale(index: Int, pos: MutableFloatState, layer: GraphicsLayerScope) {
    val scale = 1f + 0.08f * (1f - abs(readPos(pos) - index)).coerceIn(0f, 1f)
    layer.scaleX = scale
    layer.scaleY = scale
}

// A soft light under the finger while pressed; the pointer offset is in the taller outer box.
private fun drawPressRing(
    press: Animatable<Float, AnimationVector1D>, totalHeight: Dp, barHeight: Dp,
    pressPos: MutableState<Offset>, scope: DrawScope,
) = with(scope) {
    val progress = press.value
    if (progress <= 0f) return@with
    val center = pressPos.value - Offset(0f, (totalHeight - barHeight).toPx())
    drawCircle(
        Brush.radialGradient(listOf(Color.White.copy(alpha = 0.18f * progress), Color.Transparent), center, size.height),
        radius = size.height,
        center = center,
    )
}

// Places the pill over slot pos inside the bar and stretches it along the direction of travel.
private fun pillLayer(
    pad: Dp, slotWidth: Dp, totalHeight: Dp, barHeight: Dp, pillHeight: Dp,
    press: Animatable<Float, AnimationVector1D>, pos: MutableFloatState,
    dragDirection: MutableFloatState, stretch: MutableFloatState, layer: GraphicsLayerScope,
) = with(layer) {
    val slot = slotWidth.toPx()
    translationX = pad.toPx() + slot * readPos(pos) + slot / 2f - size.width / 2f
    translationY = (totalHeight - barHeight).toPx() + (barHeight - pillHeight).toPx() / 2f
    val pressScale = 1f + 0.1f * press.value
    scaleX = pressScale * (1f + readStretch(stretch))
    scaleY = pressScale * (1f - readStretch(stretch) / 2f)
    transformOrigin = TransformOrigin(if (dragDirection.floatValue >= 0f) 0f else 1f, 0.5f)
}
