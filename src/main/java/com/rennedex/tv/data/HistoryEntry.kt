/*
 * Serializable watch-history record whose progress is position over duration, clamped to 0..1, or
 * 0 when duration is not positive; e.g. 30 of 60 seconds gives 0.5.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntry(
    val id: String,
    val title: String = "",
    val year: String = "",
    val poster: String = "",
    val positionSec: Double = 0.0,
    val durationSec: Double = 0.0,
    val updatedAt: Long = 0L,
) {
    /** Прогресс 0..1. */
    val progress: Float
        get() = if (durationSec > 0) (positionSec / durationSec).toFloat().coerceIn(0f, 1f) else 0f

    /**
     * Copies only id, title, year and poster; the playback fields and timestamp are dropped.
     */
    fun asItem(): Item = Item(id = id, title = title, year = year, poster = poster)
}
