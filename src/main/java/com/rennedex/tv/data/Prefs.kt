/*
 * Stores device-local settings, viewing history and bookmarks in a private SharedPreferences file,
 * and mirrors the two lists in Compose state so screens recompose when they change. init must run
 * before any other member, because every accessor reads sp. The lists are decoded from JSON once
 * at start and fall back to empty on a parse failure. After that, each change rewrites the whole
 * list back to storage.
 */
package com.rennedex.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Локальное состояние-на-устройстве: адрес сервера, история просмотра, закладки —
 *  Compose-наблюдаемые (экраны перерисовываются при изменении). */
object Prefs {
    private lateinit var sp: SharedPreferences
    private const val HISTORY_MAX = 40

    /**
     * Incremented on every server write, so Compose observers can react to a server change without
     * watching preferences.
     */
    var serverRevision by mutableIntStateOf(0)
        private set
    var history by mutableStateOf<List<HistoryEntry>>(emptyList())
        private set
    var favorites by mutableStateOf<List<Item>>(emptyList())
        private set

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("kghd_tv", Context.MODE_PRIVATE)
        // A corrupt or incompatible stored JSON string gives an empty list instead of a crash.
        history = runCatching {
            Api.json.decodeFromString<List<HistoryEntry>>(sp.getString("history", "[]")!!)
        }.getOrDefault(emptyList())
        favorites = runCatching {
            Api.json.decodeFromString<List<Item>>(sp.getString("favorites", "[]")!!)
        }.getOrDefault(emptyList())
    }

    /**
     * True only after a server has been stored explicitly, while the server getter falls back to a
     * default.
     */
    val hasServer: Boolean get() = sp.contains("server")

    var server: String
        get() = sp.getString("server", null) ?: "http://media.example"
        set(v) {
            sp.edit().putString("server", normalizeServer(v)).apply()
            serverRevision++
        }

    /** Блокировка рекламы в плеере; по умолчанию включена. */
    var adBlock: Boolean
        get() = sp.getBoolean("adblock", true)
        set(v) {
            sp.edit().putBoolean("adblock", v).apply()
        }

    fun normalizeServer(raw: String): String {
        val t = raw.trim().trimEnd('/')
        return if (t.isEmpty() || t.startsWith("http://") || t.startsWith("https://")) t else "http://$t"
    }

    // --- История
    fun touchHistory(item: Item) {
        // The previous entry supplies a title, year or poster when the new item's value is blank,
        // and it keeps the saved resume position.
        val old = history.find { it.id == item.id }
        val entry = HistoryEntry(
            id = item.id,
            title = item.title.ifBlank { old?.title ?: "" },
            year = item.year.ifBlank { old?.year ?: "" },
            poster = item.poster.ifBlank { old?.poster ?: "" },
            positionSec = old?.positionSec ?: 0.0,
            durationSec = old?.durationSec ?: 0.0,
            updatedAt = System.currentTimeMillis(),
        )
        // Moves the item to the front; saveHistory's cap then drops the oldest entries.
        saveHistory(listOf(entry) + history.filterNot { it.id == item.id })
    }

    fun savePosition(id: String, positionSec: Double, durationSec: Double) {
        // Does nothing for ids absent from history, so touchHistory has to run first.
        val old = history.find { it.id == id } ?: return
        // Досмотрел до титров — сбрасываем, чтобы не «возобновлять» в титрах.
        val pos = if (durationSec > 0 && positionSec > durationSec - 90) 0.0 else positionSec
        // Example: with a duration of 3600 and a position of 3550, 3550 > 3510, so 0 is stored.
        saveHistory(history.map {
            if (it.id == id) it.copy(positionSec = pos, durationSec = durationSec, updatedAt = System.currentTimeMillis()) else it
        })
    }

    fun removeHistory(id: String) = saveHistory(history.filterNot { it.id == id })
    fun clearHistory() = saveHistory(emptyList())

    private fun saveHistory(list: List<HistoryEntry>) {
        // Keeps the first HISTORY_MAX entries, which are the most recently touched ones.
        history = list.take(HISTORY_MAX)
        sp.edit().putString("history", Api.json.encodeToString(history)).apply()
    }

    // --- Закладки
    fun isFavorite(id: String) = favorites.any { it.id == id }

    fun toggleFavorite(item: Item) {
        // Toggles by id, so a bookmark for the same id is never duplicated.
        favorites = if (isFavorite(item.id)) {
            favorites.filterNot { it.id == item.id }
        } else {
            // New bookmarks go first and are stored without the listing's availability or relation.
            listOf(item.copy(available = null, relation = "")) + favorites
        }
        sp.edit().putString("favorites", Api.json.encodeToString(favorites)).apply()
    }
}
