/*
 * Holds home screen state: loaded data or an error as observable Compose state, focus memory, and
 * scroll positions for the main list and for each row.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rennedex.tv.data.HomeData

/** Состояние главной. */
class HomeModel {
    var data by mutableStateOf<HomeData?>(null)
    var error by mutableStateOf<String?>(null)
    /**
     * A plain field, not Compose state, so changing it triggers no recomposition.
     */
    var loadedRevision = -1
    val focus = FocusMemory()
    val listState = LazyListState()

    private val rowStates = HashMap<String, LazyListState>()
    /**
     * Creates a row's scroll state on first request and returns that same instance afterwards, so
     * each row id keeps its position.
     */
    fun rowState(id: String): LazyListState = rowStates.getOrPut(id) { LazyListState() }
}
