/*
 * Handles finished Firebase token tasks in one of three modes chosen by kind, and the companion
 * instances are shared across callers. In push token mode a fresh token is saved to
 * AppPreferences. The token saved there is then sent to DeliveryDiretoGateway together with the
 * current settings and the stored store id.
 */
package com.ellenia.direto.webview.gateway

import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.runBlocking

class PushTokenCompleteListener(private val kind: Int) :
    OnCompleteListener<String> {

    companion object {
        val storeTokenListener = PushTokenCompleteListener(0)
        val waitListener = PushTokenCompleteListener(1)
        val pushTokenListener = PushTokenCompleteListener(2)
    }

    // kind 0 keeps the token in the gateway, 1 only reads the result, others save and send the push token
    override fun onComplete(response: Task<String>) {
        when (kind) {
            0 -> {
                DeliveryDiretoGateway.pushToken = response.result
            }

            1 -> {
                response.result
            }

            else -> {
                val pushToken = try {
                    // Reading result throws when the task failed, so a failed fetch returns here
                    // and nothing is saved or sent.
                    response.result
                } catch (e: Exception) {
                    return
                }

                if (!pushToken.isNullOrEmpty()) {
                    AppPreferences.save("pushToken", pushToken)
                }

                // A token saved earlier is sent when this result is null or empty.
                if (AppPreferences.load("pushToken").isNotEmpty()) {
                    // runBlocking keeps the listener's thread waiting until sendPushToken returns.
                    runBlocking {
                        // The store id falls back to 0 when none has been stored.
                        DeliveryDiretoGateway.sendPushToken(
                            settings = AppSettings.get(),
                            storeId = AppPreferences.preferences.getLong("store_id", 0L),
                            token = AppPreferences.load("pushToken")
                        )
                    }
                }
            }
        }
    }
}
