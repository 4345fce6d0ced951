/*
 * Shows the app-update flow as a modal: a dimmed full-screen scrim with a centred glass card whose
 * contents are chosen by a `when` over the given UpdateUi state. There are six screens: checking,
 * up to date, update available, downloading, downloaded and failed. Each screen stacks a Title,
 * one or more Labels and a Buttons row. The composable keeps no state of its own. Every tap goes
 * out through a callback, and the caller moves between screens by passing a new state. Buttons
 * places up to two Pill buttons, and Spinner draws the rotating arc shown while checking.
 */
package com.zalnolor.smartisan.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalnolor.smartisan.data.ReleaseInfo
import com.kyant.backdrop.Backdrop

import java.io.File

/**
 * Dialog for [UpdateUi]. It renders the given state and reports user
 * actions back through the callbacks.
 */
@Composable
fun UpdateDialog(
    backdrop: Backdrop,
    state: UpdateUi,
    currentVersion: String,
    onDismiss: () -> Unit,
    onDownload: (ReleaseInfo) -> Unit,
    onInstall: (File) -> Unit,
    onRetry: () -> Unit,
    /** Invoked by the background-download button while downloading. */
    onMinimize: () -> Unit = {},
    /** Invoked by the cancel-download button while downloading. */
    onCancelDownload: () -> Unit = {},
) {
    // Read once per composition; all branches use `c.accent` for emphasis and `c.text` at varying
    // alpha for secondary text.
    val c = LocalAppColors.current
    // The scrim covers the whole screen in black at 30% alpha. A tap anywhere outside the card
    // calls onDismiss, with a null indication so no ripple shows. The interaction source is
    // remembered so the same instance survives recomposition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.30f))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Swallow taps so taps inside the card don't fall through
        // and dismiss it.
        GlassPanel(
            backdrop = backdrop,
            modifier = Modifier
                .padding(horizontal = 32.dp)
                .widthIn(max = 340.dp),
            cornerRadius = 34.dp,
            onClick = {},
        ) {
            // Gives every screen the same 24dp inner padding inside the card.
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
            ) {
                // Checking and UpToDate are matched by equality. The other branches are `is`
                // checks, and the resulting smart cast is what gives access to `state.info`,
                // `state.progress`, `state.file` and `state.message`.
                when (state) {
                    UpdateUi.Checking -> {
                        Title("检查更新")
                        Spacer(Modifier.height(20.dp))
                        // The spinner and its message sit on one line, centred vertically against
                        // each other.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Spinner(c.accent)
                            Spacer(Modifier.size(12.dp))
                            Label(
                                "正在检查更新…",
                                color = c.text.copy(alpha = 0.70f),
                                fontSize = 14.sp,
                            )
                        }
                        Spacer(Modifier.height(22.dp))
                        // This screen has only a secondary button, so the check can be abandoned
                        // through onDismiss.
                        Buttons(secondary = "取消", onSecondary = onDismiss)
                    }

                    UpdateUi.UpToDate -> {
                        Title("已是最新版本")
                        Spacer(Modifier.height(8.dp))
                        // The version is prefixed with "v" here, so a currentVersion of "1.2.0"
                        // shows as v1.2.0.
                        Label(
                            "当前版本 v$currentVersion，没有可用的更新。",
                            color = c.text.copy(alpha = 0.65f),
                            fontSize = 14.sp,
                        )
                        Spacer(Modifier.height(22.dp))
                        // The only button is a primary one that just closes the dialog.
                        Buttons(primary = "好的", onPrimary = onDismiss)
                    }

                    is UpdateUi.Available -> {
                        Title("发现新版本 v${state.info.version}")
                        Spacer(Modifier.height(8.dp))
                        Label(
                            "当前版本 v$currentVersion",
                            color = c.text.copy(alpha = 0.50f),
                            fontSize = 13.sp,
                        )
                        // `?.isNotBlank() == true` treats null as false. Null, empty or
                        // whitespace-only notes skip both the spacer and the scroll box, so no
                        // empty gap is left.
                        if (state.info.notes?.isNotBlank() == true) {
                            Spacer(Modifier.height(14.dp))
                            // Height is capped at 170dp. Longer notes scroll inside this box
                            // instead of stretching the card.
                            Column(
                                modifier = Modifier
                                    .heightIn(max = 170.dp)
                                    .verticalScroll(rememberScrollState()),
                            ) {
                                Label(
                                    state.info.notes,
                                    color = c.text.copy(alpha = 0.72f),
                                    fontSize = 13.sp,
                                )
                            }
                        }
                        Spacer(Modifier.height(22.dp))
                        // Keyed on onDownload and state, so the lambda is rebuilt only when either
                        // changes. A new Available instance yields a lambda that captures the new
                        // `info`.
                        val download = remember(onDownload, state) {
                            { onDownload(state.info) }
                        }
                        Buttons(
                            primary = "下载并安装",
                            onPrimary = download,
                            secondary = "稍后",
                            onSecondary = onDismiss,
                        )
                    }

                    is UpdateUi.Downloading -> {
                        Title("正在下载 v${state.info.version}")
                        Spacer(Modifier.height(18.dp))
                        // This is the track: 4dp tall, full width, clipped to a capsule and filled
                        // with faint text colour.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(4.dp)
                                .clip(CircleShape)
                                .background(c.text.copy(alpha = 0.12f)),
                        ) {
                            // The fill fraction is clamped to 0..1. A progress of 0.42 fills 42%
                            // of the track, 1.3 fills it completely and a negative value draws
                            // nothing.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(state.progress.coerceIn(0f, 1f))
                                    .fillMaxHeight()
                                    .background(c.accent),
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        // Unlike the bar, this uses the raw progress and truncates. For example,
                        // 0.429 becomes 42.9 and shows "42%", and progress above 1 would show more
                        // than 100%.
                        Label(
                            "${(state.progress * 100f).toInt()}%",
                            color = c.text.copy(alpha = 0.55f),
                            fontSize = 13.sp,
                        )
                        Spacer(Modifier.height(22.dp))
                        // Both callbacks default to empty lambdas. If a caller omits them, these
                        // buttons are shown but do nothing.
                        Buttons(
                            primary = "后台下载",
                            onPrimary = onMinimize,
                            secondary = "取消下载",
                            onSecondary = onCancelDownload,
                        )
                    }

                    is UpdateUi.Downloaded -> {
                        Title("下载完成")
                        Spacer(Modifier.height(8.dp))
                        Label(
                            "v${state.info.version} 已下载，是否立即安装？",
                            color = c.text.copy(alpha = 0.65f),
                            fontSize = 14.sp,
                        )
                        Spacer(Modifier.height(22.dp))
                        // Same keyed remember as the download action, capturing `state.file` from
                        // the current Downloaded instance.
                        val install = remember(onInstall, state) {
                            { onInstall(state.file) }
                        }
                        Buttons(
                            primary = "立即安装",
                            onPrimary = install,
                            secondary = "稍后",
                            onSecondary = onDismiss,
                        )
                    }

                    is UpdateUi.Failed -> {
                        Title("检查更新失败")
                        Spacer(Modifier.height(8.dp))
                        // The failure message from the state is shown verbatim as the body text.
                        Label(
                            state.message,
                            color = c.text.copy(alpha = 0.65f),
                            fontSize = 14.sp,
                        )
                        Spacer(Modifier.height(22.dp))
                        // Retry hands control back through onRetry. The dialog only changes when
                        // the caller supplies a new state.
                        Buttons(
                            primary = "重试",
                            onPrimary = onRetry,
                            secondary = "取消",
                            onSecondary = onDismiss,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Heading style shared by every screen: full-opacity text colour at 20sp semibold, larger than the
 * 13–14sp body labels.
 */
@Composable
private fun Title(text: String) {
    val c = LocalAppColors.current
    Label(
        text,
        color = c.text,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A null label omits that Pill, so passing neither yields an empty row. Each callback defaults to
 * a no-op.
 */
@Composable
private fun Buttons(
    primary: String? = null,
    onPrimary: () -> Unit = {},
    secondary: String? = null,
    onSecondary: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With End arrangement and secondary emitted first, the secondary button sits to the left
        // and the primary is always rightmost.
        if (secondary != null) {
            Pill(text = secondary, primary = false, onClick = onSecondary)
        }
        if (primary != null) {
            // The 10dp gap is added only when both buttons exist, so a lone primary sits flush
            // against the right edge.
            if (secondary != null) Spacer(Modifier.size(10.dp))
            Pill(text = primary, primary = true, onClick = onPrimary)
        }
    }
}

@Composable
private fun Pill(text: String, primary: Boolean, onClick: () -> Unit) {
    val c = LocalAppColors.current
    // The background is applied after clip, so the fill follows the capsule shape. Padding comes
    // last, so it lies inside the fill and the pill extends 20dp and 11dp around the text.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClick,
            )
            .background(
                if (primary) c.accent else c.text.copy(alpha = 0.08f),
            )
            .padding(horizontal = 20.dp, vertical = 11.dp),
    ) {
        // Primary pills get white text on the accent fill. Secondary pills get 80% text colour on
        // an 8% tint.
        Label(
            text,
            color = if (primary) Color.White else c.text.copy(alpha = 0.80f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun Spinner(color: Color) {
    // The angle runs from 0 to 360 over 900ms with linear easing, so rotation speed is constant.
    // The jump back to 0 each cycle is invisible because 360 and 0 look the same.
    val transition = rememberInfiniteTransition(label = "spinner")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
        ),
        label = "spinnerAngle",
    )
    Canvas(
        modifier = Modifier
            .size(24.dp)
            .rotate(angle),
    ) {
        // A 270-degree arc leaves a 90-degree gap that makes the rotation visible. The 3dp stroke
        // width is converted to pixels at draw time, and the ends are rounded.
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 270f,
            useCenter = false,
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}
