/*
 * Serializable result holding a source list, an optional error and a referer.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so absent keys decode as empty or null.
 */
@Serializable
data class Sources(
    val sources: List<Source> = emptyList(),
    val error: String? = null,
    val referer: String = "",
)
