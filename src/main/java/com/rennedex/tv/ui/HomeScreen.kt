/*
 * Renders the TV home page as one vertically scrolling list: a header of action buttons, a
 * continue-watching row built from stored history, a favorites row, the server's rows and search
 * hints, and finally an empty, error or loading item. Home data comes from Api.home() through the
 * local suspend load function, which runs from a LaunchedEffect keyed on the server revision and
 * again from the retry button. The loaded data, the error text, the list and row scroll states and
 * the last focused key are all kept on app.home rather than in remembered state.
 * FocusRestoreOnEnter and every rememberFocus call share the single home.focus holder. Navigation
 * goes through app.push, except the air button, which starts an activity.
 */
package com.rennedex.tv.ui

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.rennedex.tv.BuildConfig
import com.rennedex.tv.data.Api
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.data.userMessage
import com.rennedex.tv.player.AirActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(app: AppState) {
    val home = app.home
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Gives focus restoration a default target, the search button, on first entry; a key that was
    // remembered later is never overwritten.
    if (home.focus.last == null) home.focus.last = "btn:search"
    FocusRestoreOnEnter(home.focus)

    // Clears the old error, then stores the fetched data and the revision it was loaded for.
    // CancellationException is rethrown so a cancelled effect ends quietly instead of showing an
    // error. Other failures set an error only when there is no data yet, so a failed refresh keeps
    // the old rows on screen.
    suspend fun load() {
        home.error = null
        try {
            home.data = Api.home()
            home.loadedRevision = Prefs.serverRevision
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (home.data == null) home.error = e.userMessage()
        }
    }

    // Load when there is no data yet or the server revision changed.
    val rev = Prefs.serverRevision
    // The effect restarts whenever rev changes, and the check skips the request when current data
    // already exists; for example, returning to the screen with loadedRevision equal to
    // serverRevision loads nothing.
    LaunchedEffect(rev) {
        if (home.data == null || home.loadedRevision != Prefs.serverRevision) load()
    }

    val config = app.config
    // The update button appears only when the config reports an app versionCode above the
    // installed one.
    val update = config?.app?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }

    val listState = home.listState

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 28.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(26.dp),
    ) {
        // Header row
        item(key = "header") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Uses the site title from config, with a built-in fallback while config or its
                // site title is null.
                Text(
                    config?.site?.title ?: "КиноГовно.HD",
                    color = accent,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f),
                )
                // The focus key "btn:search" must match the default set above so that first entry
                // lands on this button.
                TvButton("Поиск", { app.push(Screen.Search) },
                    modifier = Modifier.rememberFocus(home.focus, "btn:search"),
                    icon = Icons.Default.Search, selected = true)
                // Shown only when features.air is exactly true; a null config or null features
                // hides it.
                if (config?.features?.air == true) TvButton("Эфир",
                    { ctx.startActivity(Intent(ctx, AirActivity::class.java)) },
                    modifier = Modifier.rememberFocus(home.focus, "btn:air"),
                    icon = Icons.Default.PlayArrow)
                // Leads to Settings, the same target as the Settings button.
                if (update != null) TvButton("Обновление", { app.push(Screen.Settings) },
                    modifier = Modifier.rememberFocus(home.focus, "btn:update"),
                    icon = Icons.Default.Star)
                TvButton("Настройки", { app.push(Screen.Settings) },
                    modifier = Modifier.rememberFocus(home.focus, "btn:settings"),
                    icon = Icons.Default.Settings)
            }
        }

        // Continue watching
        val hist = Prefs.history
        if (hist.isNotEmpty()) {
            item(key = "row:history") {
                // progressFor looks up each item's progress by id in the history list and falls
                // back to 0f when no entry matches; a long press removes the entry from Prefs and
                // shows a toast.
                PosterRow(
                    title = "Продолжить просмотр",
                    items = hist.map { it.asItem() },
                    rowState = home.rowState("history"),
                    focus = home.focus,
                    rowKey = "history",
                    onOpen = { app.push(Screen.Details(it)) },
                    progressFor = { item -> hist.firstOrNull { it.id == item.id }?.progress ?: 0f },
                    onLongPress = { item ->
                        Prefs.removeHistory(item.id)
                        Toast.makeText(ctx, "Убрано из «Продолжить просмотр»", Toast.LENGTH_SHORT).show()
                    },
                )
            }
        }
        // Favorites
        val favs = Prefs.favorites
        if (favs.isNotEmpty()) {
            item(key = "row:favorites") {
                // The row's state key is "favorites" but its focus key is "fav".
                PosterRow("Избранное", favs, home.rowState("favorites"), home.focus, "fav",
                    onOpen = { app.push(Screen.Details(it)) })
            }
        }

        val data = home.data
        if (data != null) {
            // Each server row's id becomes its list key ("row:<id>"), its rowState key and its
            // focus key. LazyColumn requires unique keys, so ids must not repeat or collide with
            // "history" or "fav".
            data.rows.forEach { row ->
                item(key = "row:${row.id}") {
                    PosterRow(row.title, row.items, home.rowState(row.id), home.focus, row.id,
                        onOpen = { app.push(Screen.Details(it)) })
                }
            }
            if (data.hints.isNotEmpty()) {
                item(key = "hints") {
                    Column {
                        Text("Попробуйте найти",
                            color = textMain, style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.padding(start = 48.dp, bottom = 10.dp))
                        // Picking a hint puts it in the query, resets lastSearched so the query
                        // counts as not yet searched, and clears Search's remembered focus before
                        // opening it.
                        Chips(data.hints, home.focus,
                            onClick = { q ->
                                app.search.query = q; app.search.lastSearched = ""
                                app.search.focus.last = null; app.push(Screen.Search)
                            })
                    }
                }
            }
            // Appears only when loaded data has no rows and both local rows are empty; hints alone
            // don't suppress it.
            if (data.rows.isEmpty() && hist.isEmpty() && favs.isEmpty()) {
                item(key = "empty") {
                    EmptyState(
                        icon = Icons.Default.Settings,
                        title = "Сервер не отдаёт подборку",
                        detail = "Адрес: ${Prefs.server}",
                    )
                }
            }
        } else if (home.error != null) {
            item(key = "error") {
                Column(modifier = Modifier.padding(horizontal = 48.dp)) {
                    // The fallback is needed because home.error is a mutable property and can't be
                    // smart-cast here.
                    Text(home.error ?: "", color = textDim,
                        style = MaterialTheme.typography.titleMedium)
                    Text("Сервер: ${Prefs.server}", color = textDim,
                        style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(14.dp))
                    Row {
                        // load clears the error first, and with data still null that selects the
                        // loading branch while the request runs.
                        TvButton("Повторить", { scope.launch { load() } },
                            icon = Icons.Default.Refresh)
                        Spacer(Modifier.width(12.dp))
                        TvButton("Сменить сервер", { app.push(Screen.Settings) })
                    }
                }
            }
        } else {
            // Covers the time before the first load finishes, when there is neither data nor an
            // error.
            item(key = "loading") { LoadingBox() }
        }
    }
}
