/*
 * Turns Firebase push data messages that carry a non-empty body into a system notification that
 * opens MainActivity when tapped. onMessageReceived dispatches on the lowercased message type to
 * showNotification. Order-change messages first go through handleOrderChanged, which picks an icon
 * from the order status. Every notification uses channel "other" and id 0, so each new one
 * replaces the last. onNewToken separately saves a refreshed push token and registers it through
 * DeliveryDiretoGateway.
 */
package com.ellenia.direto.webview.service

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ellenia.direto.webview.MainActivity
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import com.ellenia.romeoBurger.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Locale
import kotlinx.coroutines.launch

class NotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Any exception while reading the message or posting the notification is caught and
        // ignored, so that message shows nothing.
        try {
            val data = message.data ?: return

            // A message with no data keys produces no notification.
            if (data.isEmpty()) return

            // Common guard: body must be non-empty to show any notification
            val body = data["body"]
            if (body.isNullOrEmpty()) return

            // Matching ignores case, so "CAMPAIGN" reaches the campaign branch; a missing type
            // becomes "" and falls to else.
            when ((data["type"] ?: "").lowercase(Locale.ROOT)) {

                "campaign" -> {
                    val title = data["title"]
                    val contentBody = data["body"]
                    showNotification(title, contentBody, buildMainPendingIntent(), null)
                }

                "order_changed" -> handleOrderChanged(data)

                "webview" -> showNotification(data["title"], data["body"], buildMainPendingIntent(), null)

                "dropoff" -> showNotification(data["title"], data["body"], buildMainPendingIntent(), null)

                else -> showNotification(data["title"], data["body"], buildMainPendingIntent(), null)
            }

        } catch (e: Exception) { }
    }

    /**
     * A null icon falls back to ic_store, and the body is set as both the collapsed text and the
     * expanded big text.
     */
    fun showNotification(title: String?, body: String?, pendingIntent: PendingIntent?, icon: Int?) {
        val builder = NotificationCompat.Builder(this, "other")
            .setSmallIcon(icon ?: R.drawable.ic_store)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)

        // With the fixed id 0, each call replaces whatever notification this service posted
        // before.
        NotificationManagerCompat.from(this).notify(0, builder.build())
    }

    /**
     * Builds the tap intent on a task stack that includes MainActivity's declared parent
     * activities.
     */
    fun buildMainPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        return TaskStackBuilder.create(this).run {
            addParentStack(MainActivity::class.java)
            addNextIntent(intent)
            // FLAG_IMMUTABLE is only used from API 23 (M) on; older devices get
            // FLAG_UPDATE_CURRENT alone.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else
                PendingIntent.FLAG_UPDATE_CURRENT
            // Every call uses request code 0, so FLAG_UPDATE_CURRENT updates the same
            // PendingIntent each time.
            getPendingIntent(0, flag)
        }
    }

    fun handleOrderChanged(data: Map<String, String>) {
        val orderStatus = data["order_status"]
        val title = data["title"]
        val body = data["body"]

        // Case-sensitive: "APPROVED" gives ic_fire, "REJECTED" or "HIDDEN" give ic_info, and null
        // or anything else, e.g. "approved", gives ic_motorcycle.
        val iconRes = when (orderStatus) {
            "APPROVED" -> R.drawable.ic_fire
            "REJECTED", "HIDDEN" -> R.drawable.ic_info
            else -> R.drawable.ic_motorcycle
        }

        // Unlike the other types, a missing or empty title suppresses the notification here.
        if (!title.isNullOrEmpty() && !body.isNullOrEmpty()) {
            showNotification(title, body, buildMainPendingIntent(), iconRes)
        }
    }

    override fun onNewToken(token: String) {
        // The token work is posted to the main looper's thread instead of running where onNewToken
        // is called.
        Handler(mainLooper).post {
            if (token.isNotEmpty()) {
                // Opens the "settings" preferences if AppPreferences has not been set up yet, so
                // the save below has a backing store.
                if (!AppPreferences.isInitialized) {
                    AppPreferences.preferences = getSharedPreferences("settings", Context.MODE_PRIVATE)
                }
                AppPreferences.save("pushToken", token)
                // Registers with the current access token and the saved store_id, which is 0 when
                // none is stored.
                DeliveryDiretoGateway.background.launch {
                    DeliveryDiretoGateway.registerPushToken(
                        AppSettings.getAccessToken(),
                        AppPreferences.preferences.getLong("store_id", 0),
                        token
                    )
                }
            }
        }
    }
}
