/*
 * The pages that SmartisanIconsApp places and that had no body yet: the icon grid, the request
 * page over RequestScreen, the About page over AboutScreen with the apply guides, and the pill a
 * minimized download shrinks to.
 */
package com.zalnolor.smartisan.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.zalnolor.smartisan.data.IconIndex
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** The pack's icons, one IconSize cell each with its name. */
@Composable
internal fun IconsScreen() {
    val c = LocalAppColors.current
    LazyVerticalGrid(
        columns = GridCells.Adaptive(IconSize + 18.dp),
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, top = 84.dp, end = 16.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(IconIndex.names.size) { i ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(painterResource(IconIndex.icons[i]), IconIndex.names[i], Modifier.size(IconSize))
                Spacer(Modifier.height(6.dp))
                Label(IconIndex.names[i], color = c.text.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** RequestScreen over the launcher apps, with a selection that lives as long as the page. */
@Composable
internal fun RequestPage(
    backdrop: Backdrop,
    common: List<RequestableApp>,
    system: List<Any>,
    searchQuery: String,
    searchActive: Boolean,
) {
    val selected = remember { mutableStateListOf<String>() }
    val apps = remember(common, system.size) { common + system.filterIsInstance<RequestableApp>() }
    RequestScreen(backdrop, searchQuery, apps, selected, searchActive)
}

/** How to apply the pack in a few launchers. */
internal val Guides = listOf(
    Guide("系统桌面", "部分系统桌面需先安装主题商店", listOf("长按桌面空白处", "进入「桌面设置」→「图标包」", "选择本图标包")),
    Guide("Nova 桌面", null, listOf("打开 Nova 设置", "「外观」→「图标样式」→「图标主题」", "选择本图标包")),
    Guide("Lawnchair", null, listOf("打开 Lawnchair 设置", "「通用」→「图标包」", "选择本图标包")),
)

/** Opens the home screen, where the guide's steps start; false if no launcher answers. */
internal fun onCardClick(context: Context, guide: Guide): Boolean = runCatching {
    context.startActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}.isSuccess

/**
 * The About page. [dialog] is the guide whose steps are open and [toast] a short notice; both are
 * kept by the caller. The save-latest download runs in this page's scope.
 */
@Composable
internal fun AboutPage(
    backdrop: Backdrop,
    hasNewVersion: Boolean,
    currentVersion: String,
    dialog: Any?,
    onDialogChange: (Any?) -> Unit,
    toast: Any?,
    onToastChange: (Any?) -> Unit,
    onCardClick: (Guide) -> Boolean,
    onCheckUpdate: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saveProgress = remember { mutableStateOf<Float?>(null) }
    val saveJob = remember { mutableStateOf<Job?>(null) }
    Box(Modifier.fillMaxSize()) {
        AboutScreen(
            backdrop = backdrop,
            onCheckUpdate = onCheckUpdate,
            saveProgress = saveProgress.value,
            onSaveLatest = { saveLatestApk(scope, saveProgress, context, saveJob) },
            onCancelSave = { cancelSave(context, saveJob, saveProgress) },
            mountContent = true,
            hasNewVersion = hasNewVersion,
            currentVersion = currentVersion,
            onGuide = onDialogChange,
        )
        val guide = dialog as? Guide
        if (guide != null) {
            GuideDialog(backdrop, guide, onDismiss = { onDialogChange(null) }) {
                onDialogChange(null)
                if (!onCardClick(guide)) onToastChange("未找到桌面应用")
            }
        }
        if (toast != null) {
            LaunchedEffect(toast) {
                delay(2000)
                onToastChange(null)
            }
            GlassPanel(backdrop, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 96.dp), 20.dp) {
                Label(toast.toString(), Modifier.padding(horizontal = 18.dp, vertical = 10.dp), fontSize = 14.sp)
            }
        }
    }
}

/**
 * The About content: app name, version and badge, the guide cards, and the check-update and
 * save-latest actions; while a save runs its row shows a MiniRing and tapping it cancels.
 */
@Composable
internal fun AboutScreen(
    backdrop: Backdrop,
    onCheckUpdate: () -> Unit,
    saveProgress: Float?,
    onSaveLatest: () -> Unit,
    onCancelSave: () -> Unit,
    mountContent: Boolean,
    hasNewVersion: Boolean = false,
    currentVersion: String = "",
    onGuide: (Guide) -> Unit = {},
) {
    if (!mountContent) return
    val c = LocalAppColors.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 140.dp),
    ) {
        Label(LocalContext.current.getString(com.zalnolor.smartisan.R.string.app_name), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("v$currentVersion", color = c.text.copy(alpha = 0.6f), fontSize = 14.sp)
            if (hasNewVersion) {
                Spacer(Modifier.width(8.dp))
                Label(
                    "新版本",
                    Modifier.background(Color(0xFFFF3B30), CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        Guides.forEach { guide ->
            GlassPanel(backdrop, Modifier.fillMaxWidth().padding(bottom = 12.dp), 22.dp, onClick = { onGuide(guide) }) {
                Column(Modifier.padding(18.dp)) {
                    Label(guide.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Label("${guide.steps.size} 步 · 点击查看", color = c.text.copy(alpha = 0.55f), fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        AboutAction(backdrop, "检查更新", onCheckUpdate)
        if (saveProgress == null) {
            AboutAction(backdrop, "保存最新安装包", onSaveLatest)
        } else {
            AboutAction(backdrop, "正在下载最新安装包 · 点击取消", onCancelSave) { MiniRing(saveProgress, c.accent) }
        }
    }
}

@Composable
private fun AboutAction(backdrop: Backdrop, text: String, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    GlassPanel(backdrop, Modifier.fillMaxWidth().padding(bottom = 12.dp), 22.dp, onClick = onClick) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Label(text, Modifier.weight(1f), fontSize = 15.sp)
            trailing()
        }
    }
}

@Composable
private fun GuideDialog(backdrop: Backdrop, guide: Guide, onDismiss: () -> Unit, onGo: () -> Unit) {
    val c = LocalAppColors.current
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        GlassPanel(backdrop, Modifier.padding(horizontal = 36.dp), 30.dp, onClick = {}) {
            Column(Modifier.padding(22.dp)) {
                Label(guide.name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                guide.note?.let { Label(it, color = c.text.copy(alpha = 0.55f), fontSize = 12.sp) }
                Spacer(Modifier.height(12.dp))
                guide.steps.forEachIndexed { i, step -> Label("${i + 1}. $step", fontSize = 14.sp) }
                Spacer(Modifier.height(16.dp))
                Label(
                    "前往桌面",
                    Modifier
                        .background(c.accent, CircleShape)
                        .clickable(remember { MutableInteractionSource() }, null, onClick = onGo)
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/** A running download shrunk to a pill at the top; tapping it restores the dialog. */
@Composable
internal fun UpdateMiniPill(backdrop: Backdrop, state: UpdateUi, onRestore: () -> Unit) {
    val c = LocalAppColors.current
    Box(Modifier.fillMaxSize().statusBarsPadding().padding(top = 12.dp), contentAlignment = Alignment.TopCenter) {
        GlassPanel(backdrop, cornerRadius = 20.dp, onClick = onRestore) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                val progress = (state as? UpdateUi.Downloading)?.progress
                if (progress != null) {
                    MiniRing(progress, c.accent)
                    Spacer(Modifier.width(8.dp))
                }
                Label(
                    when (state) {
                        is UpdateUi.Downloading -> "正在下载 ${(state.progress * 100).toInt()}%"
                        is UpdateUi.Downloaded -> "下载完成"
                        else -> "检查更新"
                    },
                    fontSize = 13.sp,
                )
            }
        }
    }
}
