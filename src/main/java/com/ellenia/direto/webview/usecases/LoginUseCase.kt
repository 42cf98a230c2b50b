package com.ellenia.direto.webview.usecases

import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway

/** Keeps a signed-in user's access token and registers this device's push token for the user. */
object LoginUseCase {
    suspend fun execute(accessToken: String) {
        // Saved before the registration, so the token is kept even when the registration fails.
        AppSettings.setAccessToken(accessToken)
        val pushToken = AppPreferences.load("pushToken")
        // Without a saved push token nothing is registered. Without a saved store, store_id goes
        // out as 0.
        if (pushToken.isNotEmpty()) {
            // The result is ignored, so a failed registration is not retried here.
            DeliveryDiretoGateway.registerPushToken(accessToken, AppPreferences.preferences.getLong("store_id", 0), pushToken)
        }
    }
}
