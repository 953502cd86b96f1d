/*
 * Holds search screen state: the query, result, error and loading flag as observable Compose
 * state, plus focus memory and grid scroll position.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rennedex.tv.data.SearchResult

/** Состояние поиска. */
class SearchModel {
    var query by mutableStateOf("")
    var result by mutableStateOf<SearchResult?>(null)
    var error by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
    /**
     * A plain string, not Compose state, so updating it causes no recomposition.
     */
    var lastSearched = ""
    val focus = FocusMemory()
    val gridState = LazyGridState()
}
