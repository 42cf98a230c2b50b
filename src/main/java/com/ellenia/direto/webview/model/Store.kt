/*
 * Store record decoded from JSON, with its id and nested settings.
 */
package com.ellenia.direto.webview.model

import kotlinx.serialization.Serializable

@Serializable
data class Store(
    val id: Long,
    val settings: Settings
)
