/*
 * Serializable envelope pairing a status string with an optional Store payload.
 */
package com.ellenia.direto.webview.response

import com.ellenia.direto.webview.model.Store
import kotlinx.serialization.Serializable

@Serializable
data class StoreResponse(val status: String, val data: Store?)
