/*
 * Serializable item record; fields other than id default to empty text, and available to null,
 * when absent.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: String,
    val title: String = "",
    val year: String = "",
    val poster: String = "",
    val rating: String = "",
    val available: Boolean? = null,
    val relation: String = ""
)
