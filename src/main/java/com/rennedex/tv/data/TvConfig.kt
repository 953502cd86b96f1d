package com.rennedex.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Метаданные сервера + флаги фич + данные об обновлении (поле `app`). */
@Serializable
data class TvConfig(
    val ok: Boolean = false,
    val api: Int = 0,
    @SerialName("server_version") val serverVersion: String = "",
    val site: SiteInfo = SiteInfo(),
    val features: Features = Features(),
    val app: AppUpdate? = null,
)
