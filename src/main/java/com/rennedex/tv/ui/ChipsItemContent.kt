/*
 * Shows the hint at index i as a button that passes the hint text to onClick and registers the
 * button with the shared focus memory.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Элемент ряда подсказок: кнопка с текстом подсказки и запоминаемым фокусом. */
class ChipsItemContent(
    private val items: List<String>,
    private val onClick: (String) -> Unit,
    private val memory: FocusMemory,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val hint = items[i]
        // The focus key is the hint text prefixed with "hint:", so two identical hints get the
        // same key.
        TvButton(
            text = hint,
            onClick = { onClick(hint) },
            modifier = Modifier.rememberFocus(
                memory,
                "hint:$hint",
            ),
        )
    }
}
