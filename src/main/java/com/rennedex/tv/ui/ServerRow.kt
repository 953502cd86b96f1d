/*
 * Builds a row with a server-address text field and a save button, and both call saveServer with
 * the same caller-owned states. Focus alone never opens the on-screen keyboard. A remote OK/Enter
 * press on the field opens it, and the IME Done action hides it before saving.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Строка ввода адреса сервера и кнопка «Проверить и сохранить».
// Экранная клавиатура не открывается сама при фокусе на поле.

@Composable
internal fun LazyItemScope.ServerRow(mem: FocusMemory, scope: CoroutineScope, app: AppState, firstRun: Boolean, fieldFocused: MutableState<Boolean>, keyboard: SoftwareKeyboardController?, server: MutableState<String>, checking: MutableState<Boolean>, serverStatus: MutableState<String?>) = run {
        // The field and the button sit side by side, 14 dp apart.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The outline takes the accent colour only while fieldFocused is true. Otherwise it
            // matches the background and looks absent.
            Box(modifier = Modifier.width(560.dp).background(surfaceDark, RoundedCornerShape(10.dp)).border(BorderStroke(2.dp, if (fieldFocused.value) accent else surfaceDark), RoundedCornerShape(10.dp)).padding(horizontal = 18.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) {
                // showKeyboardOnFocus = false stops focus from opening the keyboard, and
                // onFocusChanged copies focus into fieldFocused for the border above. keyboard may
                // be null, hence the safe calls.
                BasicTextField(value = server.value, onValueChange = { server.value = it }, singleLine = true, textStyle = TextStyle(color = textMain, fontSize = 19.sp), cursorBrush = SolidColor(accent), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done, showKeyboardOnFocus = false), keyboardActions = KeyboardActions(onDone = { keyboard?.hide(); saveServer(scope, checking, server, serverStatus, app, firstRun) }), modifier = Modifier.rememberFocus(mem, "field:server").onFocusChanged { fieldFocused.value = it.isFocused }.onPreviewKeyEvent { e ->
                    when {
                        // Key-up and other event types return false and pass through to the field.
                        e.type != KeyEventType.KeyDown -> false
                        // OK/Enter ПДУ на поле открывает экранную клавиатуру
                        e.key == Key.Enter || e.key == Key.DirectionCenter -> {
                            // Returning true consumes the key-down, so the field does not handle
                            // it. With a null controller the press is still consumed.
                            keyboard?.show(); true
                        }
                        else -> false
                    }
                })
            }
            // This is the same saveServer call as the Done action, but it does not hide the
            // keyboard. The label switches while checking is true.
            TvButton(if (checking.value) "Проверяем…" else "Проверить и сохранить", { saveServer(scope, checking, server, serverStatus, app, firstRun)  }, modifier = Modifier.rememberFocus(mem, "btn:save"), selected = true)
        }
    }
