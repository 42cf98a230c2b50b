/*
 * Store settings decoded from JSON, holding the secondary_color text.
 */
package com.ellenia.direto.webview.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    @SerialName("secondary_color")
    val secondaryColor: String,
)
