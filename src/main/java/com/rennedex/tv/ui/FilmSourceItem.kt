/*
 * Draws one playback source as a button in the film's source list. The label is the source's name
 * plus a status mark. The first entry is shown as selected and holds the focus requester. Pressing
 * any entry runs a remembered FilmPickAction for that index.
 */
package com.rennedex.tv.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Source
import com.rennedex.tv.data.Sources

class FilmSourceItem(
    private val items: List<Source>,
    private val firstFocus: FocusRequester,
    private val current: Item,
    private val ctx: Context,
    private val src: Sources,
    private val picker: MutableState<Sources?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val source: Source = items[i]
        // A null ok adds no mark. With true, index 0 reads as recommended and later ones as
        // responding, and false marks the source as not responding. Example: a first source named
        // "A" with ok = true is labelled "A · рекомендуем".
        val mark: String = when (source.ok) {
            true -> if (i == 0) " · рекомендуем" else " · отвечает"
            false -> " · не отвечает"
            null -> ""
        }
        val label: String = source.name + mark
        // Index 0 is highlighted even when its ok is false or null.
        val recommended: Boolean = i == 0
        // Only the first button carries firstFocus, so requesting that focus lands on the top
        // source.
        val modifier: Modifier = Modifier.fillMaxWidth().then(
            if (i == 0) Modifier.focusRequester(firstFocus) else Modifier
        )
        // The pick action is rebuilt when current, ctx, src or i changes.
        val onPick = remember(current, ctx, src, i) { FilmPickAction(current, ctx, src, i, picker) }
        TvButton(
            text = label,
            onClick = onPick,
            modifier = modifier,
            selected = recommended,
        )
    }
}
