/*
 * Serializable search outcome: query, matched items, hidden count and optional error, each
 * defaulted when absent.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val query: String = "",
    val items: List<Item> = emptyList(),
    val hidden: Int = 0,
    val error: String? = null,
)
