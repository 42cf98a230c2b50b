/*
 * Brand record decoded from JSON, with its settings read from brands_setting.
 */
package com.ellenia.direto.webview.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Brand(
    val id: Long,

    @SerialName("brands_setting")
    val brandSettings:  BrandSettings
)
