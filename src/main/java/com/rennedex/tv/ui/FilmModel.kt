/*
 * Holds the film screen's state: Compose-observable film and error values, focus memory, and
 * separate scroll states for the main list and the similar row. reloadFilm reruns filmScreenLoad
 * on this same model.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rennedex.tv.data.Film
import com.rennedex.tv.data.Item

/** Стейт экрана фильма. */
class FilmModel(val item: Item) {
    var film: Film? by mutableStateOf(null)
    var error: String? by mutableStateOf(null)
    val focus = FocusMemory()
    val listState = LazyListState()
    val similarState = LazyListState()

    /** Повторная загрузка описания после ошибки. */
    suspend fun reloadFilm(item: Item) = filmScreenLoad(this, item)
}
