/*
 * Renders a film's detail screen and starts playback for it. The screen loads the full description
 * once per model through filmScreenLoad, lays loaded fields over the passed item, and shows a
 * header plus an optional similar-titles row in a LazyColumn over a dimmed poster. The busy and
 * picker states are created here and shared with play: busy blocks repeat requests while sources
 * load, and a non-null picker shows the player dialog, which closes when picker is set back to
 * null. formatTime turns a count of seconds into a clock string.
 */
package com.rennedex.tv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.rennedex.tv.data.Api
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.data.Sources
import com.rennedex.tv.data.userMessage
import com.rennedex.tv.player.WebPlayerActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composes the film page for item, taking its per-film state from app and reading favorites and
 * history from Prefs on each composition.
 */
@Composable
fun FilmScreen(app: AppState, item: Item) {
    val film = app.film(item)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Защита от повторного тапа, пока загружаем список плееров
    val busy = remember { mutableStateOf(false) }
    val picker = remember { mutableStateOf<Sources?>(null) }

    // Sets the watch button as the focus target only when no key is stored yet, so a key saved on
    // an earlier visit is kept.
    if (film.focus.last == null) film.focus.last = "btn:watch"
    FocusRestoreOnEnter(film.focus)

    val loadKey = item.id
    // Keyed by the item id, so the load restarts only when the item changes; filmScreenLoad itself
    // returns at once if the model already holds a film.
    LaunchedEffect(loadKey) { filmScreenLoad(film, item) }

    val data = film.film
    // Blank loaded fields fall back to the passed item: a loaded title "" with item title "Heat"
    // shows "Heat". While nothing is loaded, display is the item itself.
    val display = data?.asItem()?.let {
        it.copy(
            title = it.title.ifBlank { item.title },
            year = it.year.ifBlank { item.year },
            poster = it.poster.ifBlank { item.poster },
        )
    } ?: item
    // Takes the first history entry with the same id; it is null if the film was never played.
    val historyEntry = Prefs.history.firstOrNull { it.id == item.id }
    val isFavorite = Prefs.isFavorite(item.id)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Лёгкий постер на фоне + тёмное затемнение
        AsyncImage(
            model = display.poster?.takeIf { it.isNotBlank() },
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.35f),
            contentScale = ContentScale.Crop,
        )
        // Scrim drawn over the faded poster so the text on top stays readable.
        Box(Modifier.fillMaxSize().background(scrimBrush))

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = film.listState,
            contentPadding = PaddingValues(start = 0.dp, top = 40.dp, end = 0.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(30.dp),
        ) {
            item(key = "head") {
                FilmScreenItemContent(
                    current = display, film = data, model = film, scope = scope, item = item,
                    history = historyEntry, ctx = context, isFav = isFavorite,
                    busy = busy, picker = picker,
                )
            }
            // A null film and an empty list both skip the row, so no "similar" item is added.
            val similar = data?.similar.orEmpty()
            if (similar.isNotEmpty()) {
                item(key = "similar") {
                    // FilmSimilarItem returns content that is invoked here with this item scope.
                    FilmSimilarItem(similar, film, app)(this)
                }
            }
        }

        // Оверлей выбора плеера
        picker.value?.let { sources ->
            val firstFocus = remember { FocusRequester() }
            // Dismissing sets picker to null, which removes the dialog on the next composition;
            // turning off the platform width lets the fixed 560dp width apply.
            Dialog(
                onDismissRequest = { picker.value = null },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                ),
            ) {
                // Фокус на первый пункт при открытии - чтобы D-пад сразу работал
                LaunchedEffect(sources) { requestFirstFocus(firstFocus) }
                Column(
                    modifier = Modifier
                        .width(560.dp)
                        .heightIn(max = 520.dp)
                        .background(surfaceDark, RoundedCornerShape(16.dp))
                        .padding(24.dp),
                ) {
                    Text("Выберите плеер", color = textMain, style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Если фильм не запускается или тормозит - попробуйте другой",
                        color = textDim, style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(14.dp))
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Rows are keyed by index, so each source position keeps its identity
                        // while the list is unchanged.
                        items(
                            sources.sources.size,
                            key = FilmItemKey({ index, _ -> index }, sources.sources),
                            contentType = FilmItemContentType(sources.sources),
                        ) { index ->
                            FilmSourceItem(sources.sources, firstFocus, display, context, sources, picker)(this, index)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches sources for current and acts on the result: with no sources it shows a toast, with auto
 * it starts the first source at once, and otherwise it hands the list to the picker dialog.
 */
fun play(
    scope: CoroutineScope, busy: MutableState<Boolean>, current: Item, ctx: Context,
    picker: MutableState<Sources?>, auto: Boolean,
) {
    // busy is set before the coroutine starts, so a second tap in the same frame already returns
    // here.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            val sources = Api.sources(current)
            when {
                // The server's error text is shown when present, otherwise a generic message.
                sources.sources.isEmpty() -> Toast.makeText(
                    ctx, sources.error ?: "Для этого фильма пока нет плееров",
                    Toast.LENGTH_LONG,
                ).show()
                auto -> {
                    // History is updated before the player opens, and only on the auto path.
                    Prefs.touchHistory(current)
                    WebPlayerActivity.start(ctx, current, sources, 0)
                }
                else -> picker.value = sources
            }
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen cancels the request quietly, without an
            // error toast. The finally block still clears busy.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a toast; picker stays unchanged.
            Toast.makeText(ctx, e.userMessage(), Toast.LENGTH_LONG).show()
        } finally {
            // Runs on success, failure and cancellation alike, so busy can never stay stuck at
            // true.
            busy.value = false
        }
    }
}

/** Обработчик нажатия «Смотреть»: тот же [play] с первым плеером. */
object FilmScreenClicks {
    /**
     * Always plays with auto set, which means the first source at index 0.
     */
    fun onItemClick(
        scope: CoroutineScope, busy: MutableState<Boolean>, item: Item, ctx: Context, picker: MutableState<Sources?>,
    ) = play(scope, busy, item, ctx, picker, auto = true)
}

/** Загрузка описания фильма: один раз на модель; прежняя ошибка сбрасывается перед попыткой. */
internal suspend fun filmScreenLoad(film: FilmModel, item: Item) {
    // After a failure film stays null, so the next entry to the screen tries again.
    if (film.film == null) {
        // Clears the old error so a stale message does not show during the retry.
        film.error = null
        try {
            film.film = Api.film(item)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the message is kept; film stays null.
            film.error = e.userMessage()
        }
    }
}

/**
 * Drops fractions and clamps negatives to 0. For example, 3725.9 gives t=3725, h=1, m=2, s=5 and
 * "1:02:05", while 65.0 gives "1:05" with no hours field.
 */
fun formatTime(sec: Double): String {
    val t = sec.toLong().coerceAtLeast(0)
    val h = t / 3600
    val m = (t % 3600) / 60
    val s = t % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
