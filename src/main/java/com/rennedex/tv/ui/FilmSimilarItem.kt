/*
 * Renders the film screen's similar-items poster row as one lazy-list item. It reuses the model's
 * row scroll state and focus memory, so the scroll position and focus are kept across
 * recompositions. Opening a poster pushes a Details screen for it.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rennedex.tv.data.Item

internal class FilmSimilarItem(
    private val similar: List<Item>,
    private val model: FilmModel,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keyed on app only, so PosterRow gets the same callback instance until the app state
        // object changes.
        val onOpen = remember(app) { { next: Item -> app.push(Screen.Details(next)) } }
        PosterRow(
            title = "А что ещё?",
            items = similar,
            rowState = model.similarState,
            focus = model.focus,
            rowKey = "similar",
            onOpen = onOpen,
            dimUnavailable = true,
        )
    }
}
