/*
 * Renders a list-row toggle labelled from the shared ad-blocking flag; clicking it flips the flag
 * and stores it in Prefs.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.rennedex.tv.data.Prefs

// Тумблер «Блокировка рекламы»: переключает состояние и сохраняет его в Prefs.
@Composable
internal fun LazyItemScope.AdBlockToggleItem(mem: FocusMemory, adBlock: MutableState<Boolean>) {
        // The flag is flipped first and then stored, so Prefs receives the new value.
        TvButton(if (adBlock.value) "🛡  Блокировка рекламы: ВКЛ" else "🛡  Блокировка рекламы: ВЫКЛ", { adBlock.value = !adBlock.value; Prefs.adBlock = adBlock.value }, modifier = Modifier.rememberFocus(mem, "btn:adblock"))
    }
