package com.rennedex.tv.data

import kotlinx.serialization.Serializable

/** Источник воспроизведения: имя, адрес, тип и необязательный флаг ok. */
@Serializable
data class Source(
    val name: String = "Плеер",
    val url: String,
    val kind: String = "",
    val ok: Boolean? = null,
)
