/*
 * Holds a film's full details as decoded with kotlinx.serialization and reduces them to the
 * lighter Item shape.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so decoded input may omit any other key.
 */
@Serializable
data class Film(
    val id: String,
    val title: String = "",
    val originalTitle: String = "",
    val year: String = "",
    val poster: String = "",
    val description: String = "",
    val type: String = "",
    val age: String = "",
    val genres: List<String> = emptyList(),
    val countries: List<String> = emptyList(),
    val audio: String = "",
    val ratings: List<Rating> = emptyList(),
    val seasonsCount: Int = 0,
    val episodesCount: Int = 0,
    val seasons: List<Season> = emptyList(),
    val voices: List<Voice> = emptyList(),
    val trailer: String = "",
    val inCatalog: Boolean = false,
    val similar: List<Item> = emptyList(),
) {
    /**
     * The rating comes from the first entry labelled "КП"; with no such entry it becomes an empty
     * string.
     */
    fun asItem(): Item = Item(
        id = id,
        title = title,
        year = year,
        poster = poster,
        rating = ratings.firstOrNull { it.label == "КП" }?.rating.orEmpty(),
    )
}
