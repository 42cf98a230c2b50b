/*
 * Serializable holder of one nullable, reassignable Brand inside a response body.
 */
package com.ellenia.direto.webview.response

import com.ellenia.direto.webview.model.Brand
import kotlinx.serialization.Serializable

@Serializable
data class BrandWrapper(var brand: Brand?)
