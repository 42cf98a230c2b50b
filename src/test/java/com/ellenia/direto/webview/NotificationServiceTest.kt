/*
 * Tests how NotificationService turns data messages into notifications. "CAMPAIGN" and "webview"
 * messages post their title and body on the "other" channel with the store icon and an immutable
 * content intent. An "order_changed" message takes its icon from order_status and needs a title. A
 * lowercase "campaign" message with only a title, or a message with no data, posts nothing.
 */
package com.ellenia.direto.webview

import android.app.Notification
import android.app.NotificationManager
import com.ellenia.direto.webview.service.NotificationService
import com.ellenia.romeoBurger.R
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class NotificationServiceTest : AppTest() {
    private val service = Robolectric.setupService(NotificationService::class.java)
    private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

    /**
     * Clears earlier notifications so the result is only this message's; null means none, or more
     * than one, was posted.
     */
    private fun receive(vararg data: Pair<String, String>): Notification? {
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage(mapOf(*data)))
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    @Test
    fun eachMessageTypePostsOnTheOtherChannel() {
        for (type in listOf("CAMPAIGN", "webview")) {
            val posted = receive("type" to type, "title" to "Oferta", "body" to "Dois por um")!!
            assertEquals(listOf("other", "Oferta", "Dois por um", R.drawable.ic_store), listOf(posted.channelId,
                posted.extras.getString(Notification.EXTRA_TITLE), posted.extras.getString(Notification.EXTRA_TEXT), posted.smallIcon.resId))
            assertTrue(shadowOf(posted.contentIntent).isImmutable)
        }
        // Nothing is posted for this lowercase type with a title and no body.
        assertNull(receive("type" to "campaign", "title" to "Oferta"))
        assertNull(receive())
    }

    @Test
    fun orderChangedTakesItsIconFromTheStatusAndNeedsATitle() {
        // Each status maps to its own icon, for example "SENT" to ic_motorcycle.
        val icons = mapOf("APPROVED" to R.drawable.ic_fire, "REJECTED" to R.drawable.ic_info, "SENT" to R.drawable.ic_motorcycle)
        for ((status, icon) in icons) {
            assertEquals(icon, receive("type" to "order_changed", "order_status" to status, "title" to "Pedido", "body" to status)!!.smallIcon.resId)
        }
        // Without a title nothing is posted, even for a known status.
        assertNull(receive("type" to "order_changed", "order_status" to "APPROVED", "body" to "Aprovado"))
    }
}
