/*
 * Composable single-line text field for remote-control input, drawn in a rounded box whose border
 * lights up while the inner field has focus. Focus changes update local state that picks the
 * border colour. The soft keyboard opens only when the centre or Enter key is released. The IME
 * Done action hides it again and then calls the caller's onDone.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Поле ввода с подсветкой фокуса. Центральная кнопка или Enter пульта открывает
 * системную клавиатуру [keyboardType]; при получении фокуса клавиатура сама не появляется.
 */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    mem: FocusMemory,
    focusKey: String,
    modifier: Modifier = Modifier,
    onDone: () -> Unit = {},
    keyboardType: KeyboardType = KeyboardType.Uri,
) {
    // Set only by onFocusChanged below and read by the border, so it starts false and the border
    // stays unlit until focus arrives.
    var focused by remember { mutableStateOf(false) }
    // May be null, so the show and hide calls below use safe calls and simply do nothing without a
    // controller.
    val keyboard = LocalSoftwareKeyboardController.current
    // When unfocused, the border has the background colour, so it stays invisible but keeps its
    // 2dp width and the layout doesn't shift on focus.
    Box(
        modifier = modifier
            .background(surfaceDark, RoundedCornerShape(10.dp))
            .border(BorderStroke(2.dp, if (focused) accent else surfaceDark), RoundedCornerShape(10.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        // Hides the keyboard before the caller's onDone, so the keyboard closes even with the
        // empty default.
        val actions = KeyboardActions(onDone = { keyboard?.hide(); onDone() })
        // showKeyboardOnFocus = false means moving onto the field with the D-pad doesn't pop up
        // the keyboard; only the key handler below opens it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = textMain, fontSize = 17.sp),
            cursorBrush = SolidColor(accent),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done,
                showKeyboardOnFocus = false,
            ),
            keyboardActions = actions,
            modifier = Modifier
                .fillMaxWidth()
                .rememberFocus(mem, focusKey)
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { ev ->
                    val opens = ev.key == Key.DirectionCenter ||
                        ev.key == Key.Enter || ev.key == Key.NumPadEnter
                    // Both KeyDown and KeyUp of an opening key are consumed, so pressing the
                    // centre key skips the down event and shows the keyboard once on release.
                    if (opens && ev.type == KeyEventType.KeyUp) {
                        keyboard?.show()
                        true
                    } else {
                        // For other keys this is false, so arrows still reach the field and focus
                        // traversal.
                        opens
                    }
                },
        )
    }
}
