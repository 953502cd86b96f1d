/*
 * Serializable payload of rows and hint strings; both default to empty lists when absent.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeData(
    val rows: List<HomeRow> = emptyList(),
    val hints: List<String> = emptyList(),
)
