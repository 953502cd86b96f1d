/*
 * Lays out the detail screen for one title: a poster beside a column holding the title, a meta
 * line, rating chips, genres, action buttons and a description block. Basic fields come from
 * `current`, while `film` may still be null; in that case the lower block shows either the model's
 * error with a retry that reloads `item`, or a loading line. Both playback buttons call play with
 * the shared busy and picker states and differ only in `auto`, and busy also changes the watch
 * label. Each button registers its own key in model.focus through rememberFocus.
 */
package com.rennedex.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.rennedex.tv.data.Film
import com.rennedex.tv.data.HistoryEntry
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.data.Sources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FilmScreenItemContent(
    current: Item,
    film: Film?,
    model: FilmModel,
    scope: CoroutineScope,
    item: Item,
    history: HistoryEntry?,
    ctx: Context,
    isFav: Boolean,
    busy: MutableState<Boolean>,
    picker: MutableState<Sources?>,
) {
    // Content row: poster + info
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Poster
        AsyncImage(
            model = current.poster.ifBlank { null },
            contentDescription = current.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(230.dp).height(345.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(surfaceDark),
        )

        Spacer(Modifier.width(36.dp))

        // Weight 1f gives the info column all the width left after the 230dp poster and the 36dp
        // spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(current.title, style = MaterialTheme.typography.displaySmall,
                color = textMain, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Compares against film.title, not current.title, and hides the original title when it
            // is blank or the same.
            if (film != null && film.originalTitle.isNotBlank() && film.originalTitle != film.title) {
                Text(film.originalTitle, style = MaterialTheme.typography.titleMedium, color = textDim)
            }

            // Meta line
            Spacer(Modifier.height(10.dp))
            // Each ifBlank turns an empty part into null so listOfNotNull drops it. For example,
            // year "2019", blank type, countries US, UK, FR, DE and age "16+" give "2019  ·  US,
            // UK, FR  ·  16+". Only three countries are kept, and an empty country list joins to
            // "" and is dropped.
            val meta = listOfNotNull(
                current.year.ifBlank { null },
                film?.type?.ifBlank { null },
                film?.countries?.take(3)?.joinToString(", ")?.ifBlank { null },
                film?.age?.ifBlank { null },
            )
            // If all four parts are missing, the whole meta line is left out, including its text
            // row.
            if (meta.isNotEmpty()) Text(meta.joinToString("  ·  "), color = textDim)

            // Ratings
            if (film != null && film.ratings.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // One chip per rating, in list order, each showing its label and its value.
                    film.ratings.forEach { r ->
                        Text(
                            "${r.label} ${r.rating}",
                            modifier = Modifier.background(Color(0x33FFFFFF), RoundedCornerShape(6.dp))
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // Genres
            if (film != null && film.genres.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(film.genres.joinToString(" · "), color = textDim)
            }

            // ── Actions ──
            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // History counts as a resume point only past 60 seconds, so a position of 45 gives
                // plain "Смотреть". The `when` checks busy first, so while a player is being
                // chosen the label never shows the resume time.
                val resume = history?.takeIf { it.positionSec > 60.0 }
                val watchText = when {
                    busy.value -> "Подбираем плеер…"
                    resume != null -> "Продолжить с ${formatTime(resume.positionSec)}"
                    else -> "Смотреть"
                }
                // Starts playback with auto = true. The busy and picker states are passed along so
                // play can update the label and offer a choice of sources.
                TvButton(
                    watchText,
                    onClick = { play(scope, busy, current, ctx, picker, auto = true) },
                    modifier = Modifier.rememberFocus(model.focus, "btn:watch"),
                    icon = Icons.Default.PlayArrow,
                    selected = true,
                )
                // Same call as the watch button but with auto = false.
                TvButton(
                    "Выбрать плеер",
                    onClick = { play(scope, busy, current, ctx, picker, auto = false) },
                    modifier = Modifier.rememberFocus(model.focus, "btn:sources"),
                    icon = Icons.Default.List,
                )
                // The label and icon follow isFav as given by the caller. The toggle itself does
                // not change this composable's parameters.
                TvButton(
                    if (isFav) "В избранном" else "В избранное",
                    onClick = { Prefs.toggleFavorite(current) },
                    modifier = Modifier.rememberFocus(model.focus, "btn:fav"),
                    icon = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                )
                // The trailer button appears only for a value starting with "http", which also
                // covers https. Any other value, or a null film, hides it.
                film?.trailer?.takeIf { it.startsWith("http") }?.let { trailer ->
                    TvButton(
                        "Трейлер",
                        onClick = {
                            runCatching {
                                // runCatching catches a failing startActivity, for example when no
                                // app handles the link, and shows a toast instead of crashing.
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailer)))
                            }.onFailure { Toast.makeText(ctx, "Нечем открыть трейлер", Toast.LENGTH_SHORT).show() }
                        },
                        modifier = Modifier.rememberFocus(model.focus, "btn:trailer"),
                    )
                }
            }

            // ── Description ──
            Spacer(Modifier.height(22.dp))
            // Three cases: film details loaded, a load error, or still loading.
            if (film != null) {
                if (film.description.isNotBlank()) {
                    Text(film.description, style = MaterialTheme.typography.bodyLarge,
                        color = textMain, maxLines = 6, overflow = TextOverflow.Ellipsis)
                }
                // Zero counts are skipped. Seasons 3 with episodes 0 gives only "Сезонов: 3", and
                // both zero shows nothing, not even the spacer.
                val extra = buildList {
                    if (film.seasonsCount > 0) add("Сезонов: ${film.seasonsCount}")
                    if (film.episodesCount > 0) add("серий: ${film.episodesCount}")
                }
                if (extra.isNotEmpty()) { Spacer(Modifier.height(10.dp)); Text(extra.joinToString(", "), color = textDim) }
                if (film.voices.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    val names = film.voices.take(6).joinToString(", ") { it.name }
                    // With 8 voices, six names are listed and `more` is 2, which adds " и ещё 2".
                    // With six or fewer voices, `more` is zero or below and no suffix is added.
                    val more = film.voices.size - 6
                    Text("Озвучки: $names${if (more > 0) " и ещё $more" else ""}",
                        color = textDim, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (film.audio.isNotBlank()) {
                    Text("Звук: ${film.audio}", color = textDim, maxLines = 1)
                }
            } else if (model.error != null) {
                // model.error is read again after the null check, so the elvis operator keeps the
                // Text call compiling whatever the property's nullability at this point.
                Text(model.error ?: "", color = textDim)
                Spacer(Modifier.height(10.dp))
                // The retry reloads `item` rather than `current`, in the caller's scope.
                TvButton("Повторить", onClick = { scope.launch { model.reloadFilm(item) } }, icon = Icons.Default.Refresh)
            } else {
                Text("Загружаем описание…", color = textDim)
            }
        }
    }
}
