/*
 * Brand color and initial screen type decoded from JSON.
 */
package com.ellenia.direto.webview.model

import android.graphics.Color
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BrandSettings(
    @SerialName("primary_color")
    val primaryColorString: String,
    @SerialName("initial_screen_type")
    val initialScreenType: String
) {
    /**
     * An empty string gives black; any other text goes to Color.parseColor, which throws
     * IllegalArgumentException if the text is not recognised.
     */
    val primaryColor: Int
        get() = if (primaryColorString.isNotEmpty()) Color.parseColor(primaryColorString) else Color.BLACK
}
