/*
 * Air status reply; every field has a default, so even an empty JSON object decodes, with current
 * staying null.
 */
package com.rennedex.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AirStatus(
    val success: Boolean = false,
    val enabled: Boolean = false,
    @SerialName("has_videos") val hasVideos: Boolean = false,
    @SerialName("is_playing") val isPlaying: Boolean = false,
    val current: AirCurrent? = null,
)
