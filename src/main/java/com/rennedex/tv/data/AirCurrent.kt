/*
 * Decoded airing video; only id is required, and absent fields fall back to empty or zero.
 */
package com.rennedex.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AirCurrent(
    val id: Int,
    val title: String = "",
    val duration: Double = 0.0,
    val position: Double = 0.0,
    @SerialName("stream_url") val streamUrl: String = "",
)
