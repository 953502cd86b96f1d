/*
 * Wraps a click on a film item as a no-argument function that forwards its captured scope, busy
 * flag, item, context and picker state to FilmScreenClicks.onItemClick and returns that result.
 */
package com.rennedex.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Sources
import kotlinx.coroutines.CoroutineScope

class FilmItemAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val item: Item,
    private val context: Context,
    private val picker: MutableState<Sources?>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return FilmScreenClicks.onItemClick(scope, busy, item, context, picker)
    }
}
