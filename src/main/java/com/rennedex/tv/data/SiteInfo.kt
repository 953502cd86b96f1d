package com.rennedex.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сведения о сайте: заголовок, описание, логотип и подсказка в поле поиска. */
@Serializable
data class SiteInfo(
    val title: String = "КиноГовно.HD",
    val description: String = "",
    val logo: String = "",
    @SerialName("search_placeholder") val searchPlaceholder: String = "Фильм или сериал",
)
