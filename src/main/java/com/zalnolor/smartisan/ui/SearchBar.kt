/*
 * Shows a top-right search control that is a round glass button while collapsed and a full-width
 * text field while expanded. The query text and the expanded flag are both held by the caller:
 * this composable only reports changes through onQueryChange and onExpandedChange. Expanding
 * starts a delayed focus request so the keyboard comes up. The back key, or × on an empty query,
 * collapses the bar and clears focus. The two AnimatedVisibility blocks use staggered timings, so
 * the button fades back in at 140 ms while the field is still shrinking over 220 ms.
 */
package com.zalnolor.smartisan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.delay

/**
 * 右上角搜索玻璃胶囊 —— **手动展开管理**:
 * 平时是一颗圆形搜索按钮;**点一下才展开成搜索框**,关键字为空时
 * 再点 × 就收回胶囊。展开/收起只由 [expanded] 决定,不根据“文字是否存在”自动切换。
 *
 * 查询本身由页面自己承接;本组件只负责展开/折叠状态。
 */
@Composable
fun SearchBar(
    backdrop: Backdrop,
    query: String,
    onQueryChange: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    val focusManager = LocalFocusManager.current
    // remember keeps one FocusRequester across recompositions, so the requester attached to the
    // text field is the same one the LaunchedEffect calls.
    val focusRequester = remember { FocusRequester() }

    // 返回键:仅展开态接管,收起搜索框并清除焦点。
    BackHandler(enabled = expanded) {
        // Clearing focus along with collapsing releases the keyboard while the field animates out.
        onExpandedChange(false)
        focusManager.clearFocus()
    }

    // 展开后稍作延迟再请求焦点,把键盘顶起来;聚焦失败则忽略。
    LaunchedEffect(expanded) {
        // The effect restarts on every change of expanded, so collapsing within 80 ms cancels the
        // pending delay. The delay gives AnimatedVisibility time to attach the text field first.
        // runCatching swallows the exception requestFocus throws if the requester is not yet
        // attached.
        if (expanded) {
            delay(80)
            runCatching { focusRequester.requestFocus() }
        }
    }

    // CenterEnd pins the round button to the right edge, which is the same edge the expanded
    // capsule grows from.
    Box(
        modifier = modifier
            .statusBarsPadding()
            .padding(start = 20.dp, top = 14.dp, end = 20.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // —— 折叠态:圆形搜索按钮 ——
        androidx.compose.animation.AnimatedVisibility(
            visible = !expanded,
            enter = fadeIn(animationSpec = tween(160, delayMillis = 140)),
            exit = fadeOut(animationSpec = tween(90)),
        ) {
            // A 46 dp square with a 23 dp radius (half its side) draws a circle. Tapping it only
            // asks the caller to expand.
            GlassPanel(
                backdrop,
                Modifier.size(46.dp),
                23.dp,
                onClick = { onExpandedChange(true) },
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The query is kept when the bar collapses through the back key, so the accent
                    // tint marks that a search is still in effect.
                    SearchGlyph(
                        Modifier.size(18.dp),
                        color = if (query.isEmpty()) c.text else c.accent,
                    )
                }
            }
        }

        // —— 展开态:全宽输入胶囊 ——
        androidx.compose.animation.AnimatedVisibility(
            visible = expanded,
            modifier = Modifier.fillMaxWidth(),
            enter = fadeIn(animationSpec = tween(160, delayMillis = 60)) +
                expandHorizontally(animationSpec = tween(280), expandFrom = Alignment.End),
            exit = fadeOut(animationSpec = tween(90)) +
                shrinkHorizontally(animationSpec = tween(220), shrinkTowards = Alignment.End),
        ) {
            // This uses the same 46 dp height and 23 dp radius, so the pill reads as the button
            // stretched sideways. It has no onClick, so taps reach the field and the × instead.
            GlassPanel(
                backdrop,
                Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                23.dp,
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SearchGlyph(Modifier.size(18.dp))
                    // Edits go straight to the caller, and the field shows only the query passed
                    // back. If the caller ignores an update, the text does not change.
                    BasicTextField(
                        value = query,
                        onValueChange = onQueryChange,
                        textStyle = TextStyle(color = c.text, fontSize = 15.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(c.text),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 10.dp)
                            .focusRequester(focusRequester),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder sits under the input only while the query is
                                // empty. inner() must still be called every time, or no text or
                                // cursor would be drawn.
                                if (query.isEmpty()) {
                                    Label(
                                        "搜索中文名 / 包名 / 启动项",
                                        color = c.text.copy(alpha = 0.5f),
                                        fontSize = 15.sp,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                    // × : 有文字清空,空则收起回胶囊并退出输入。
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {
                                    if (query.isEmpty()) {
                                        // The × on an empty query mirrors the back handler: it
                                        // collapses the bar and drops focus.
                                        onExpandedChange(false)
                                        focusManager.clearFocus()
                                    } else {
                                        // A non-empty query is only cleared, and the bar stays
                                        // open. For example, "ab" with one tap becomes "", and a
                                        // second tap collapses the bar.
                                        onQueryChange("")
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 38 dp hit area stays clickable while the query is empty even though
                        // the icon is hidden, so an invisible tap there collapses the bar.
                        if (query.isNotEmpty()) CloseGlyph(Modifier.size(14.dp), c.text.copy(alpha = 0.8f))
                    }
                }
            }
        }
    }
}
