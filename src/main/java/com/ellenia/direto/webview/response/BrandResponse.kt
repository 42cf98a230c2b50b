/*
 * Serializable envelope pairing a status string with an optional brand wrapper.
 */
package com.ellenia.direto.webview.response

import kotlinx.serialization.Serializable

@Serializable
data class BrandResponse(val status: String, val data: BrandWrapper?)
