/*
 * Shows a searchable grid of the icons listed in IconIndex, where tapping an icon copies its
 * package name. The packIcons list is built once, on first use, from IconIndex's parallel arrays,
 * and searchPackIcons filters it by a lowercase substring match. IconSearchResults trims the
 * query, repeats the search only when the trimmed keyword changes, and animates a glass panel in
 * while the keyword is non-empty. The panel shows either a not-found label or a four-column grid;
 * each cell loads its image from IconIndex.icons by the icon's index.
 */
package com.zalnolor.smartisan.ui

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnolor.smartisan.data.IconIndex
import com.kyant.backdrop.Backdrop

/**
 * Assumes names, packages, components and icons in IconIndex share one index, so entry i of each
 * describes the same icon.
 */
private val packIcons by lazy {
    IconIndex.names.mapIndexed { i, n ->
        val pkg = IconIndex.packages[i]
        // firstPackage is the text before the first space, or the whole packages entry if it has
        // no space. The lowercased haystack joins package, component and name, so a keyword can
        // match any of the three.
        PackIcon(i, n, pkg.substringBefore(' '), "$pkg ${IconIndex.components[i]} $n".lowercase())
    }
}

// Matches anywhere in package/component/name; names starting with the keyword come first.
private fun searchPackIcons(keyword: String): List<PackIcon> {
    // An empty keyword returns no results rather than matching every icon.
    if (keyword.isEmpty()) return emptyList()
    val k = keyword.lowercase()
    // The boolean sort puts true before false and is stable, so index order holds within each
    // group. For keyword "cam", a name "Camera" ranks above an icon matched only through its
    // package.
    return packIcons.filter { it.haystack.contains(k) }
        .sortedByDescending { it.name.lowercase().startsWith(k) }
}

@Composable
fun IconSearchResults(backdrop: Backdrop, query: String, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val keyword = query.trim()
    // The search is cached under the trimmed keyword, so whitespace-only edits to the query do not
    // rerun the scan.
    val results = remember(keyword) { searchPackIcons(keyword) }

    // The entry fade starts after a 70 ms delay, and the panel slides up from one eighth of its
    // height below.
    AnimatedVisibility(
        visible = keyword.isNotEmpty(),
        modifier = modifier,
        enter = fadeIn(tween(180, 70)) + slideInVertically(tween(240)) { it / 8 },
        exit = fadeOut(tween(90)),
    ) {
        GlassPanel(backdrop, Modifier.fillMaxSize(), cornerRadius = 30.dp) {
            if (results.isEmpty()) {
                Label(
                    "没有找到「$keyword」",
                    Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
                    c.text.copy(alpha = .6f),
                    15.sp,
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Icon indexes are unique, so they give stable item keys while the result list
                    // changes.
                    items(results, key = { it.index }) { icon ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {
                                        // Copies the first package name of the tapped icon
                                        clipboard.setText(AnnotatedString(icon.firstPackage))
                                        Toast.makeText(context, "已复制 ${icon.firstPackage}", Toast.LENGTH_SHORT).show()
                                    },
                                ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Image(
                                painterResource(IconIndex.icons[icon.index]),
                                icon.name,
                                Modifier.size(46.dp),
                            )
                            Spacer(Modifier.height(6.dp))
                            Label(
                                icon.name,
                                Modifier.fillMaxWidth(),
                                c.text.copy(alpha = .78f),
                                11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
