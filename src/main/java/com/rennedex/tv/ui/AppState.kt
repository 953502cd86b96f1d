package com.rennedex.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.TvConfig

/**
 * Стек навигации и модели экранов. Модели фильмов хранятся по id; при возврате
 * с экрана деталей его модель освобождается, если этот экран больше не встречается
 * в стеке.
 */
class AppState(start: Screen, private val onExit: () -> Unit) {
    val stack: SnapshotStateList<Screen> = mutableStateListOf(start)

    var config by mutableStateOf<TvConfig?>(null)

    var home = HomeModel(); private set
    var search = SearchModel(); private set
    private val films = LinkedHashMap<String, FilmModel>()

    val top get() = stack.last()

    /**
     * Pushing the screen that is already on top is ignored.
     */
    fun push(s: Screen) { if (stack.last() != s) stack.add(s) }

    fun back() {
        // The root screen is never popped, so top always has an element. Going back from it calls
        // onExit instead.
        if (stack.size > 1) {
            val popped = stack.removeAt(stack.lastIndex)
            // The same film can still sit deeper in the stack, so its model is kept until its last
            // Details screen is popped.
            if (popped is Screen.Details && stack.none { it.key == popped.key }) {
                films.remove(popped.item.id)
            }
        } else onExit()
    }

    fun resetTo(s: Screen) {
        stack.clear(); stack.add(s)
        // The dropped Details screens release their film models, as back() does.
        films.clear()
    }

    /**
     * Сброс моделей экранов, кэша фильмов и конфига.
     */
    fun resetData() {
        home = HomeModel()
        search = SearchModel()
        films.clear()
        config = null
    }

    /** Одна модель на фильм, пока она лежит в кэше. */
    fun film(item: Item): FilmModel = films.getOrPut(item.id) { FilmModel(item) }
}
