/*
 * Declares a kotlinx-serializable record of filter settings in which every field has a default, so
 * decoding still succeeds when a key is absent.
 */
package com.rennedex.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three fields read snake_case keys through SerialName, and the rest use their property names as
 * keys.
 */
@Serializable
data class FiltersManifest(
    val enabled: Boolean = true,
    val version: String = "",
    val updated: Double = 0.0,
    val rules: Int = 0,
    val size: Long = 0,
    val url: String = "/api/tv/filters/rules.txt",
    val whitelist: List<String> = emptyList(),
    @SerialName("refresh_hours") val refreshHours: Int = 6,
    val report: Boolean = false,
    @SerialName("skip_video_ads") val skipVideoAds: Boolean = true,
    @SerialName("vast_hosts") val vastHosts: List<String> = emptyList(),
)
