/*
 * Serializable titled row of items; absent items decode to an empty list.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeRow(
    val id: String,
    val title: String,
    val items: List<Item> = emptyList()
)
