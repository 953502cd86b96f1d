package com.rennedex.tv.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Source
import com.rennedex.tv.data.Sources
import kotlin.jvm.functions.Function4

/**
 * One row of the source picker. Picking it starts playback of current with this source index.
 */
class FilmSourceItem(
    private val items: List<Source>,
    private val firstFocus: FocusRequester,
    private val current: Item,
    private val ctx: Context,
    private val src: Sources,
    private val pickerDelegate: MutableState<Sources?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemsIndexed: LazyItemScope,
        i: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$changed`: Int = `$changed`
        sourceInformation(`$composer`, "C188@8866L26:LazyDsl.kt#428nma")
        if ((`$changed` and 0x6 == 0)) {
            `$changed` = `$changed` or if (`$composer`.changed(itemsIndexed)) 4 else 2
        }

        if ((`$changed` and 0x30 == 0)) {
            `$changed` = `$changed` or if (`$composer`.changed(i)) 0x20 else 0x10
        }

        // The body is skipped only when the scope and i are both known unchanged and the composer
        // allows skipping.
        if ((`$changed` and 0x93 == 0x92 && `$composer`.skipping)) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    `$changed`,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)"
                )
            }

            val source: Source = items.get(i)
            `$composer`.startReplaceGroup(1452924509)
            // ok true marks row 0 as recommended and other rows as responding. false marks not
            // responding, and null adds no mark. Source "A" at index 0 with ok true reads "A ·
            // рекомендуем".
            val mark: String = when (source.ok) {
                true -> if (i == 0) " · рекомендуем" else " · отвечает"
                false -> " · не отвечает"
                null -> ""
            }
            val label: String = source.name + mark
            // Index 0 is highlighted and carries firstFocus, so the first-focus request lands on
            // it. An empty list leaves the requester without a target.
            val recommended: Boolean = i == 0
            val fullWidth = Modifier.fillMaxWidth(1f)
            val base = Modifier
            val modifier: Modifier = fullWidth.then(
                if (i == 0) base.focusRequester(firstFocus) else base
            )
            `$composer`.startReplaceGroup(1709447534)
            // The pick action is rebuilt when current, ctx, src or i changes. Change in i is read
            // from the $changed bits when they are known, and from the composer otherwise.
            val invalid: Boolean = (`$composer`.changed(current)) or
                (`$composer`.changedInstance(ctx)) or
                (`$composer`.changedInstance(src)) or
                (((`$changed` and 0x70 xor 0x30 > 0x20) && `$composer`.changed(i)) || (`$changed` and 0x30 == 0x20))
            var cached: Any? = `$composer`.rememberedValue()
            if (invalid || cached === Composer.Empty) {
                cached = FilmPickAction(current, ctx, src, i, pickerDelegate)
                `$composer`.updateRememberedValue(cached)
            }
            @Suppress("UNCHECKED_CAST")
            val onPick = cached as () -> Unit
            `$composer`.endReplaceGroup()
            TvButton(
                label = label,
                onClick = onPick,
                modifier = modifier,
                highlight = recommended,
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
