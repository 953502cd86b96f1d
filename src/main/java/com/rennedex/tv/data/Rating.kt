/*
 * Serializable label/rating pair; each field defaults to an empty string when absent.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Rating(val label: String = "", val rating: String = "")
