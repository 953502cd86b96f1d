/*
 * Handles choosing a playback source in three steps: it closes the source picker by clearing its
 * state, records the item in history, then starts the web player with the chosen sources and
 * index.
 */
package com.rennedex.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.data.Sources
import com.rennedex.tv.player.WebPlayerActivity

internal class FilmPickAction(
    private val current: Item,
    private val ctx: Context,
    private val src: Sources,
    private val index: Int,
    private val picker: MutableState<Sources?>,
) : Function0<Unit> {
    override fun invoke() {
        picker.value = null
        Prefs.touchHistory(current)
        WebPlayerActivity.start(ctx, current, src, index)
    }
}
