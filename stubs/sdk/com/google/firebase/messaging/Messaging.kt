/*
 * Stand-in for Firebase Cloud Messaging: the push server and the device's Play services can't be
 * had here. The token is this install's own, made once; the tasks are real gms Tasks.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = UUID.randomUUID().toString()

    /** The topics this install is subscribed to. */
    val topics: MutableSet<String> = LinkedHashSet()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    /**
     * Only recorded locally and always succeeds, unlike FCM, which asks the server and can fail.
     */
    fun subscribeToTopic(topic: String): Task<Void?> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

/** Receives the messages and token changes that the push server sends to this install. */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
