package com.rennedex.tv.data

import kotlinx.serialization.Serializable

/** Озвучка фильма; экран фильма показывает её имя. */
@Serializable
data class Voice(val name: String = "")
