package com.rennedex.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rennedex.tv.data.Item
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function0

/**
 * Click handler that passes its captured values to FilmScreenClicks.onItemClick and returns that
 * result.
 */
class FilmItemAction(
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val item: Item,
    private val context: Context,
    private val state1: MutableState<*>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return FilmScreenClicks.onItemClick(scope, state, item, context, state1)
    }
}
