package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.rennedex.tv.data.Item
import kotlin.jvm.functions.Function4

/**
 * Item content for a lazy row of posters. Each call reads items[index], so index must be within
 * items.
 */
class PosterRowItemContent(
    private val items: List<Item>,
    private val onLongClick: ((Item) -> Unit)?,
    private val progressOf: (Item) -> Number?,
    private val dimUnavailable: Boolean,
    private val mem: FocusMemory,
    private val keyPrefix: String,
    private val onClick: (Item) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$changed`: Int = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 track scope. When they are unset, the composer is asked: 4 means changed, 2
        // means unchanged.
        if ((`$changed` and 0x6 == 0)) {
            `$changed` = `$changed` or if (`$composer`.changed(scope)) 4 else 2
        }

        if ((`$changed` and 0x30 == 0)) {
            `$changed` = `$changed` or if (`$composer`.changed(index)) 0x20 else 0x10
        }

        // The body is skipped only when scope and index are both known unchanged and the composer
        // allows skipping.
        if ((`$changed` and 0x93 == 0x92 && `$composer`.skipping)) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    `$changed`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }

            val item: Item = items.get(index)
            `$composer`.startReplaceGroup(-528513138)
            `$composer`.startReplaceGroup(-17044662)
            // The long-click lambda exists only when onLongClick is given. Otherwise PosterCard
            // gets null.
            val onLong: (() -> Unit)? = if (onLongClick == null) null else {
                `$composer`.startReplaceGroup(229091003)
                // The remembered lambda is rebuilt when the callback or the item changes, so it
                // never invokes an old item.
                val invalid: Boolean =
                    (`$composer`.changed(onLongClick)) or (`$composer`.changed(item))
                var cached: Any? = `$composer`.rememberedValue()
                if (invalid || cached === Composer.Empty) {
                    cached = { onLongClick.invoke(item) }
                    `$composer`.updateRememberedValue(cached)
                }
                `$composer`.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                cached as () -> Unit
            }
            `$composer`.endReplaceGroup()
            // progressOf must not return null for any item, or this line throws
            // NullPointerException.
            val pct: Float = progressOf.invoke(item)!!.toFloat()
            // Only an explicit false dims the card. A null availability counts as available.
            val dim: Boolean = dimUnavailable && (item.available == false)
            // The key joins prefix and id, e.g. "similar:42", so one item shown in two rows keeps
            // separate focus entries.
            val modifier: Modifier = rememberFocus(
                modifier = Modifier,
                mem = mem,
                key = "$keyPrefix:${item.id}", `$composer` = `$composer`, `$changed` = 0x6
            )
            `$composer`.startReplaceGroup(-17046783)
            val invalid: Boolean =
                (`$composer`.changed(onClick)) or (`$composer`.changed(item))
            var cached: Any? = `$composer`.rememberedValue()
            if (invalid || cached === Composer.Empty) {
                cached = { onClick.invoke(item) }
                `$composer`.updateRememberedValue(cached)
            }
            @Suppress("UNCHECKED_CAST")
            val click = cached as () -> Unit
            `$composer`.endReplaceGroup()
            PosterCard(
                item = item,
                onClick = click,
                modifier = modifier,
                dim = dim,
                progress = pct,
                onLongClick = onLong,
                `$composer` = `$composer`,
                `$changed` = 0x0
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
