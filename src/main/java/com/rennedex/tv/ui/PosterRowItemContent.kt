package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.rennedex.tv.data.Item

/**
 * Item content for a lazy row of posters. Each call reads items[index], so index must be within
 * items.
 */
class PosterRowItemContent(
    private val items: List<Item>,
    private val onLongClick: ((Item) -> Unit)?,
    private val progressOf: (Item) -> Float,
    private val dimUnavailable: Boolean,
    private val mem: FocusMemory,
    private val keyPrefix: String,
    private val onClick: (Item) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: Item = items[index]
        // The long-click lambda exists only when onLongClick is given. Otherwise PosterCard
        // gets null. The remembered lambda is rebuilt when the callback or the item changes, so it
        // never invokes an old item.
        val onLong: (() -> Unit)? = onLongClick?.let { remember(it, item) { PosterRowItemCallback(it, item) } }
        val pct: Float = progressOf(item)
        // Only an explicit false dims the card. A null availability counts as available.
        val dim: Boolean = dimUnavailable && (item.available == false)
        // The key joins prefix and id, e.g. "similar:42", so one item shown in two rows keeps
        // separate focus entries.
        val modifier: Modifier = Modifier.rememberFocus(mem, "$keyPrefix:${item.id}")
        val click = remember(onClick, item) { PosterRowItemClick(onClick, item) }
        PosterCard(
            item = item,
            onClick = click,
            modifier = modifier,
            dim = dim,
            progress = pct,
            onLongClick = onLong,
        )
    }
}
