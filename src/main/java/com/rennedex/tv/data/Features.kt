/*
 * Serializable pair of flags, air and details, each false when absent from the input.
 */
package com.rennedex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Features(val air: Boolean = false, val details: Boolean = false)
