package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rennedex.tv.data.Item
import kotlin.jvm.functions.Function3

/**
 * Item that shows the "similar" poster row, sharing the screen's focus memory and row state.
 */
internal class FilmSimilarItem(
    private val similar: List<Item>,
    private val model: FilmModel,
    private val app: AppState,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // The body is skipped when nothing changed and the composer is skipping.
        if ((`$changed` and 0x11 == 0x10 && `$composer`.skipping)) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1496097501,
                    `$changed`,
                    -1,
                    "com.rennedex.tv.ui.FilmScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FilmScreen.kt:246)"
                )
            }

            `$composer`.startReplaceGroup(2109275141)
            // The open callback is rebuilt only when the app instance changes. Opening pushes a
            // Details screen for the picked item.
            val invalid: Boolean = `$composer`.changedInstance(app)
            var cached: Any? = `$composer`.rememberedValue()
            if (invalid || cached === Composer.Empty) {
                cached = { next: Item -> app.push(Screen.Details(next)) }
                `$composer`.updateRememberedValue(cached)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = cached as (Item) -> Unit
            `$composer`.endReplaceGroup()
            // Prefix "similar" keeps these focus keys apart from other rows stored in model.focus.
            // Unavailable items are dimmed.
            PosterRow(
                title = "А что ещё?",
                items = similar,
                listState = model.similarState,
                mem = model.focus,
                keyPrefix = "similar",
                onClick = onOpen,
                dimUnavailable = true,
                `$composer` = `$composer`,
                `$changed` = 0x6006006
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
