/*
 * Passes Firebase Messaging calls through. A token refresh goes to the push token listener. A push
 * open that carries a campaign extra is passed to DeliveryDiretoGateway with all of its extras as
 * strings.
 */
package com.ellenia.direto.webview.gateway

import android.content.Intent
import android.os.Bundle
import androidx.collection.ArrayMap
import com.google.firebase.messaging.FirebaseMessaging

object FirebaseGateway {
    fun refreshDeviceToken() {
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener(PushTokenCompleteListener.pushTokenListener)
    }

    fun subscribeToTopic(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
    }

    fun trackPushOpen(intent: Intent) {
        val extras = intent.extras ?: return
        val campaignId = extras.getString("campaign") ?: return
        // An intent whose campaign extra is missing or empty is not tracked.
        if (campaignId.isEmpty()) return

        DeliveryDiretoGateway.trackPushOpen(bundleToMap(extras))
    }

    private fun bundleToMap(extras: Bundle): Map<String?, String?> {
        val map = ArrayMap<String?, String?>(extras.size())

        for (key in extras.keySet()) {
            // Keys with null values are dropped, and every other value is stored as its toString
            // text.
            extras[key]?.let { map[key] = it.toString() }
        }

        return map
    }
}
