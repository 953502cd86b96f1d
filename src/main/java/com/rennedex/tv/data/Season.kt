/*
 * Serializable season number paired with its episode count, both defaulting to zero.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val season: Int = 0,
    val episodes: Int = 0,
)
