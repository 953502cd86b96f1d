/*
 * Renders the search screen: a text field with Find and optional voice buttons, then a status line
 * and either a poster grid of results or tappable hint chips. Every input path (typing, IME
 * search, the Find button, speech results and hint chips) feeds into the local run function. run
 * launches one coroutine at a time on the composition scope and writes loading, error, result and
 * lastSearched into app.search. The layout below reads those fields back to pick the status text
 * and decide between the grid and the hints.
 */
package com.rennedex.tv.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.rennedex.tv.data.Api
import com.rennedex.tv.data.ApiException
import com.rennedex.tv.data.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(app: AppState) {
    val s = app.search
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val fieldFocus = remember { FocusRequester() }
    var fieldFocused by remember { mutableStateOf(false) }
    // Read on every recomposition, but only the value seen when the LaunchedEffect below first
    // runs matters; a null s.focus.last is treated as the first visit.
    val firstEntry = s.focus.last == null
    FocusRestoreOnEnter(s.focus)

    // Holds the only in-flight search; each new run cancels it first, so typing "m", "ma", "mat"
    // within 900 ms fires only the request for "mat".
    var searchJob: Job? by remember { mutableStateOf<Job?>(null) }
    // Cancellation happens before the length and duplicate checks, so even a rejected query such
    // as "a" (trimmed length 1) drops a pending debounced search. A q equal to lastSearched is
    // skipped; forced searches clear lastSearched before calling run.
    fun run(query: String, delayMs: Long = 0L) {
        val q = query.trim()
        searchJob?.cancel()
        if (q.length < 2) return
        if (q == s.lastSearched) return
        searchJob = scope.launch {
            // Cancelling during this delay exits before the try block, so loading, error and
            // lastSearched are left untouched.
            if (delayMs > 0) delay(delayMs)
            s.loading = true
            s.error = null
            // Cleared until this query succeeds, so retyping the earlier query after a failure
            // searches again.
            s.lastSearched = ""
            try {
                s.result = Api.search(q)
                s.lastSearched = q
                // After a success the grid scrolls back to the first item so new results start at
                // the top.
                s.gridState.scrollToItem(0, 0)
            } catch (e: CancellationException) {
                // Заменили новым запросом (дебаунс/новый поиск) — это не ошибка,
                // пробрасываем отмену корутины.
                throw e
            } catch (e: ApiException) {
                // Non-451 API errors keep the previous results visible beneath the error message.
                s.error = e.userMessage()
                // 451 — убираем прежние результаты; при остальных ошибках
                // они остаются на экране.
                if (e.code == 451) s.result = null
            } catch (e: Exception) {
                // Any other exception only sets the message; the earlier result stays.
                s.error = e.userMessage()
            } finally {
                // Also runs when the job is cancelled mid-request, so a replaced search does not
                // leave the spinner text stuck.
                s.loading = false
            }
        }
    }

    // При первом входе: если запрос уже есть — повторяем поиск,
    // иначе ставим фокус в поле ввода и показываем клавиатуру.
    LaunchedEffect(Unit) {
        // On a later entry with remembered focus, nothing is re-run and the earlier result is
        // shown as is.
        if (firstEntry) {
            if (s.query.isNotBlank()) {
                // Goes through the duplicate check, so if s.query matches lastSearched no request
                // is sent.
                run(s.query)
            } else {
                // Any exception from requestFocus is swallowed, so the keyboard is still asked to
                // show.
                runCatching { fieldFocus.requestFocus() }
                keyboard?.show()
            }
        }
    }

    // Голосовой поиск: система показывает распознавание речи, мы получаем текст.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognition candidate is used; a missing data intent or empty list
            // yields null.
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            // Blank or null speech is ignored and the query is left as it was.
            if (!spoken.isNullOrBlank()) {
                s.query = spoken
                // Runs with no debounce, but an utterance equal to lastSearched sends no request.
                run(spoken)
            }
        }
    }
    // Remembered so the same intent is used for both the availability check and the launch.
    val speechIntent = remember {
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Назовите фильм или сериал")
    }
    // Кнопку «Голосом» показываем только если на устройстве есть
    // активити распознавания речи.
    val hasSpeech = remember { speechIntent.resolveActivity(ctx.packageManager) != null }

    // Строка поиска сверху, под ней статус и результаты.
    Column(Modifier.fillMaxSize().padding(top = 28.dp), verticalArrangement = Arrangement.Top) {
        // ── Строка поиска ──
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Зона ввода: тёмное поле, при фокусе рамка цвета акцента.
            val fieldShape = RoundedCornerShape(10.dp)
            // The unfocused border uses the background colour, so the field keeps the same size
            // whether or not it has the focus ring.
            Box(
                Modifier.weight(1f).background(surfaceDark, fieldShape)
                    .border(BorderStroke(2.dp, if (fieldFocused) accent else surfaceDark), fieldShape)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder sits in the same Box as the field, so it is drawn under the
                // empty text field; the site config can override the default text.
                if (s.query.isEmpty()) {
                    Text(
                        app.config?.site?.searchPlaceholder ?: "Фильм или сериал",
                        color = textDim, fontSize = 20.sp,
                    )
                }
                // Typing searches after 900 ms of quiet; each keystroke restarts that wait through
                // the cancel in run.
                BasicTextField(
                    value = s.query,
                    onValueChange = {
                        s.query = it
                        run(it, 900)
                    },
                    singleLine = true,
                    textStyle = TextStyle(color = textMain, fontSize = 20.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search, showKeyboardOnFocus = false),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboard?.hide()
                        s.lastSearched = ""
                        run(s.query)
                    }),
                    cursorBrush = SolidColor(accent),
                    modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus)
                        .rememberFocus(s.focus, "field")
                        .onFocusChanged { fieldFocused = it.isFocused }
                        .onPreviewKeyEvent { e ->
                            // Enter/OK в поле поглощается; клавиатура показывается на KeyUp.
                            if (e.key.keyCode == Key.Enter.keyCode || e.key == Key.DirectionCenter || e.key.keyCode == Key.NumPadEnter.keyCode) {
                                // Both KeyDown and KeyUp for Enter, D-pad centre and numpad Enter
                                // are consumed; since showKeyboardOnFocus is false, moving focus
                                // onto the field by D-pad does not open the keyboard.
                                if (e.type == KeyEventType.KeyUp) keyboard?.show()
                                true
                            } else false
                        },
                )
            }
            // Кнопка «Найти» — принудительный запрос по тексту из поля.
            TvButton(
                "Найти", { keyboard?.hide(); s.lastSearched = ""; run(s.query) },
                Modifier.rememberFocus(s.focus, "btn:find"), Icons.Default.Search, selected = true,
            )
            // Failures from launching the recognizer are swallowed, so a press simply does
            // nothing.
            if (hasSpeech) TvButton(
                "Голосом", { runCatching { speechLauncher.launch(speechIntent) } },
                Modifier.rememberFocus(s.focus, "btn:voice"),
            )
        }

        // ── Статус / результаты ──
        // Счётчик или ошибка над сеткой результатов.
        val res = s.result
        // Order sets priority: loading text hides an error, and an error hides the result count.
        // Example: 12 items with hidden = 3 gives "Найдено: 12 · скрыто недоступных: 3".
        val status = when {
            s.loading -> "Ищем…"
            s.error != null -> s.error
            res != null && res.items.isEmpty() -> "По запросу «${res.query}» ничего не найдено"
            res != null -> "Найдено: ${res.items.size}" +
                if (res.hidden > 0) " · скрыто недоступных: ${res.hidden}" else ""
            else -> null
        }
        // With no result, error or loading, no status line is drawn.
        status?.let {
            Text(it, color = textDim, style = MaterialTheme.typography.bodyLarge,
                 modifier = Modifier.padding(start = 48.dp, top = 16.dp))
        }

        // Any other state, including loading before a first result or an error that cleared
        // results, falls through to the hints.
        if (res != null && res.items.isNotEmpty()) {
            // Adaptive cells fit as many columns as allow at least 150 dp each; with 1000 dp
            // available and 22 dp spacing that is (1000+22)/(150+22) ≈ 5.9, so 5 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.fillMaxSize(),
                state = s.gridState,
                contentPadding = PaddingValues(start = 48.dp, end = 48.dp, top = 18.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // Keyed by id so items keep their identity when results change; only available ==
                // false dims a card, and a null value does not.
                items(res.items, key = { it.id }) { item ->
                    PosterCard(item, { app.push(Screen.Details(item)) },
                        Modifier.rememberFocus(s.focus, "res:${item.id}"),
                        dim = item.available == false)
                }
            }
        } else {
            // Нет результатов — подсказки с главного экрана, по которым можно сразу ткнуть.
            val hints = (app.home.data?.hints ?: emptyList())
            // With no home data loaded, no hint header or chips appear.
            if (hints.isNotEmpty()) {
                Text("Например:", color = textDim, modifier = Modifier.padding(start = 48.dp, top = 20.dp, bottom = 6.dp))
                // A chip replaces the query and searches at once, still subject to the duplicate
                // check in run.
                Chips(hints, s.focus, onClick = { q -> s.query = q; run(q) })
            }
        }
    }
}
