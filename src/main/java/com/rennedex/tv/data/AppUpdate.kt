/*
 * Serializable holder of a version code, read from JSON key version_code, and a url; each field
 * defaults when absent.
 */
package com.rennedex.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppUpdate(
    @SerialName("version_code") val versionCode: Int = 0,
    val url: String = "",
)
