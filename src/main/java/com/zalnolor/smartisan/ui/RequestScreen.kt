package com.zalnolor.smartisan.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalnolor.smartisan.R
import com.zalnolor.smartisan.data.IconIndex
import com.kyant.backdrop.Backdrop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 已进入图标包的包名，用来显示真实的已适配状态。 */
internal val adaptedPackages: Set<String> by lazy {
    IconIndex.packages.asSequence().flatMap { it.split(' ').asSequence() }.toSet()
}

private val componentIcons: Map<String, Int> by lazy {
    HashMap<String, Int>(4096).apply {
        IconIndex.components.forEachIndexed { i, entry ->
            for (c in entry.split(' ')) if (c.isNotEmpty()) putIfAbsent(c, IconIndex.icons[i])
        }
    }
}
private val packageIcons: Map<String, Int> by lazy {
    HashMap<String, Int>(2048).apply {
        IconIndex.packages.forEachIndexed { i, entry ->
            for (p in entry.split(' ')) if (p.isNotEmpty()) putIfAbsent(p, IconIndex.icons[i])
        }
    }
}

/** App 在图标包里的同款图标（组件优先，回退包级），找不到返回 0。 */
private fun themedIcon(app: RequestableApp): Int =
    componentIcons[app.packageName + "/" + app.activityName]
        ?: packageIcons[app.packageName]
        ?: 0

@Composable
fun rememberRequestableApps(): List<RequestableApp> {
    val context = LocalContext.current
    return produceState(initialValue = emptyList<RequestableApp>()) {
        value = withContext(Dispatchers.IO) { loadRequestableApps(context) }
    }.value
}

/** 申请：勾选多个应用 → 生成邮件正文。 */
@Composable
fun RequestScreen(
    backdrop: Backdrop,
    query: String,
    apps: List<RequestableApp>,
    selected: SnapshotStateList<String>,
    searchExpanded: Boolean,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val colors = LocalAppColors.current
    val q = query.trim()
    val listTop by animateDpAsState(
        targetValue = if (searchExpanded) WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 72.dp else 84.dp,
        animationSpec = tween(if (searchExpanded) 260 else 200),
        label = "requestListTop",
    )
    // 默认显示全部；可切成「只看未适配」。仅内存级开关，不持久。
    var onlyMissing by remember { mutableStateOf(false) }
    val totalMissing = remember(apps) { apps.count { it.packageName !in adaptedPackages } }
    val filtered = remember(q, apps, onlyMissing) {
        val bySearch = if (q.isEmpty()) apps else apps.filter {
            it.label.contains(q, true) || it.packageName.contains(q, true) || it.activityName.contains(q, true)
        }
        if (onlyMissing) bySearch.filter { it.packageName !in adaptedPackages } else bySearch
    }

    Box(Modifier.fillMaxSize()) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = listTop, end = 16.dp, bottom = 168.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 8.dp)) {
                Label("", color = colors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Label(
                    "勾选需要适配的应用，每次最多 5 个",
                    color = colors.text.copy(alpha = 0.62f), fontSize = 14.sp,
                )
                Spacer(Modifier.height(3.dp))
                Label(
                    "长按可复制应用信息，发送后会打开邮件应用",
                    color = colors.text.copy(alpha = 0.42f), fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                MissingFilterChip(
                    text = if (totalMissing > 0) "只显未适配 · $totalMissing" else "",
                    active = onlyMissing,
                    onClick = { onlyMissing = !onlyMissing },
                )
                Spacer(Modifier.height(14.dp))
            }
        }
        if (apps.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(top = 90.dp), contentAlignment = Alignment.Center) {
                    Label("正在加载应用…", color = colors.text.copy(alpha = 0.5f), fontSize = 15.sp)
                }
            }
        }
        items(filtered, key = { it.key }) { app ->
            val adapted = app.packageName in adaptedPackages
            RequestRow(
                app = app,
                adapted = adapted,
                checked = app.key in selected,
                onClick = {
                    // 已适配的不能再申请。
                    if (adapted) Unit
                    else if (app.key in selected) selected.remove(app.key)
                    else if (selected.size < 5) selected.add(app.key)
                    else toast(context, "一次最多勾选 5 个应用")
                },
                onLongClick = {
                    clipboard.setText(AnnotatedString(appInfo(app)))
                    toast(context, "已复制 ${app.label}")
                },
            )
        }
    }

        if (apps.isNotEmpty() && filtered.isEmpty()) {
            Label(
                if (q.isNotEmpty()) q else "所有应用都已适配",
                Modifier.align(Alignment.Center),
                color = colors.text.copy(alpha = 0.6f), fontSize = 15.sp,
            )
        }

        // 有选中时显示底部发送按钮。
        androidx.compose.animation.AnimatedVisibility(
            visible = selected.isNotEmpty(),
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 84.dp),
            enter = fadeIn(initialAlpha = 0f) + slideInVertically(initialOffsetY = { it / 2 }),
            exit = fadeOut(targetAlpha = 0f) + slideOutVertically(targetOffsetY = { it / 2 }),
        ) {
            SendPill(backdrop = backdrop, count = selected.size) {
                sendRequestEmail(context, apps.filter { it.key in selected })
            }
        }
    }
}

@Composable
internal fun RequestRow(
    app: RequestableApp, adapted: Boolean, checked: Boolean,
    onClick: () -> Unit, onLongClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    // 图标包里有同款就用它，否则退回 App 原图。
    val iconRes = if (adapted) remember(app.key) { themedIcon(app) } else 0
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (checked) colors.text.copy(alpha = 0.07f) else Color.Transparent)
            .combinedClickable(
                remember { MutableInteractionSource() }, null, onLongClick = onLongClick, onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != 0) {
            Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(44.dp))
        } else {
            Image(
                bitmap = app.icon, contentDescription = null, modifier = Modifier.size(44.dp)
                    .graphicsLayer { alpha = if (adapted) 0.45f else 1f },
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Label(
                app.label,
                color = colors.text.copy(alpha = if (adapted) 0.45f else 1f),
                fontSize = 15.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Label(
                app.packageName,
                color = colors.text.copy(alpha = if (adapted) 0.28f else 0.55f),
                fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Label(
                app.activityName,
                color = colors.text.copy(alpha = if (adapted) 0.20f else 0.35f),
                fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        if (adapted) {
            Label("", color = colors.text.copy(alpha = 0.35f), fontSize = 11.sp)
        } else {
            CheckMark(checked)
        }
    }
}

/** 选择框：未选是空心描边圆，选中是文字色实心圆 + 背景色对勾。 */
@Composable
private fun CheckMark(checked: Boolean) {
    val colors = LocalAppColors.current
    Canvas(Modifier.size(22.dp)) {
        val s = size.minDimension
        val stroke = s * 0.09f
        if (checked) {
            drawCircle(color = colors.text)
            // 背景色对勾。
            drawLine(colors.backgroundTop, Offset(size.width * 0.28f, size.height * 0.52f),
                Offset(size.width * 0.43f, size.height * 0.67f), strokeWidth = stroke, cap = StrokeCap.Round)
            drawLine(colors.backgroundTop, Offset(size.width * 0.43f, size.height * 0.67f),
                Offset(size.width * 0.73f, size.height * 0.34f), strokeWidth = stroke, cap = StrokeCap.Round)
        } else {
            drawCircle(
                color = colors.text.copy(alpha = 0.25f), radius = s / 2 - stroke / 2,
                style = Stroke(width = stroke),
            )
        }
    }
}

@Composable
private fun SendPill(backdrop: Backdrop, count: Int, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    Box(
        Modifier
            .glass(backdrop, { RoundedCornerShape(50) }, 1.1f)
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SendGlyph(Modifier.size(15.dp))
            Spacer(Modifier.width(8.dp))
            Label("发送适配申请（$count", color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 手绘「发送」纸飞机（Canvas）。 */
@Composable
private fun SendGlyph(modifier: Modifier = Modifier) {
    val color = LocalAppColors.current.text
    Canvas(modifier = modifier) {
        val p = Path().apply {
            moveTo(size.width * 0.05f, size.height * 0.5f)          // 尖端（左）
            lineTo(size.width * 0.95f, size.height * 0.08f)         // 上翼尖
            lineTo(size.width * 0.66f, size.height * 0.93f)         // 下翼尖
            lineTo(size.width * 0.46f, size.height * 0.57f)         // 中心口
            close()
        }
        drawPath(p, color = color)
    }
}

/** 「只看未适配」切换药丸：开启时用强调色，关闭时是淡色底。 */
@Composable
private fun MissingFilterChip(text: String, active: Boolean, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (active) colors.accent else colors.text.copy(alpha = 0.07f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Label(
            text,
            color = if (active) Color.White else colors.text.copy(alpha = 0.6f),
            fontSize = 13.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

private fun sendRequestEmail(context: Context, chosen: List<RequestableApp>) {
    val body = buildString {
        append("图标包很棒，我还想要适配这些图标，设计师辛苦啦~\n\n")
        chosen.forEachIndexed { i, app ->
            append("${i + 1}. ")
            append(appInfo(app))
        }
    }
    val email = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("")
        putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        putExtra(Intent.EXTRA_TEXT, body)
    }
    context.startActivity(Intent.createChooser(email, "发送申请适配邮件"))
}

internal fun appInfo(app: RequestableApp): String =
    "${app.label}${app.packageName}${app.activityName}\n\n"

internal fun toast(context: Context, message: String) =
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
