/*
 * Checks the app's traffic with the ordering backend. A page start stores the named store and
 * colours the status bar. An empty or unreachable backend changes nothing. The device's push token
 * goes to the brand at start and to the user after login and on each new token. The token
 * listeners skip failed tasks and empty tokens. Only push opens with a campaign are reported. Each
 * test starts MainActivity in @Before, after AppTest has pointed the gateway at the backend, so
 * start-up's token sending runs against it.
 */
package com.ellenia.direto.webview

import android.content.Intent
import android.graphics.Color
import backend.OrderHubBackend
import com.ellenia.direto.webview.client.WebAppInterface
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import com.ellenia.direto.webview.gateway.FirebaseGateway
import com.ellenia.direto.webview.gateway.PushTokenCompleteListener
import com.ellenia.direto.webview.service.NotificationService
import com.ellenia.direto.webview.usecases.UpdateAppColorUseCase
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import kotlin.concurrent.thread

class BackendJobsTest : AppTest() {
    private lateinit var activity: MainActivity
    /**
     * Reading result directly works only because this task is already complete under the test
     * setup; it is the token start-up is expected to send.
     */
    private val deviceToken = FirebaseMessaging.getInstance().token.result

    /**
     * Pulls one string field from each recorded JSON body; a missing field fails the test through
     * !!.
     */
    private fun List<JsonObject>.texts(key: String) = map { it[key]!!.jsonPrimitive.content }

    @Before
    fun startApp() {
        activity = start().get()
    }

    @Test
    fun pageStartRemembersTheNamedStoreAndColoursTheApp() {
        // Called directly because Robolectric's WebView loads no page. The "store" segment of
        // "/store/centro/menu" gives the store code "centro".
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, "https://orderhub.example/store/centro/menu", null)
        // The update finishes off the test thread, so the test polls for the colour from the
        // brand's settings.
        waitFor { activity.window.statusBarColor == Color.parseColor("#D32F2F") }
        // 42 is the id the backend reports for "centro".
        assertEquals("centro" to 42L, AppSettings.storeEncoded to AppPreferences.preferences.getLong("store_id", 0))
    }

    @Test
    fun colourAndStoreStayWhenTheBackendHasNoDataOrIsDown() = runBlocking {
        // Known values that every following call must leave in place.
        activity.window.statusBarColor = Color.BLUE
        AppSettings.storeEncoded = "praia"
        // The first backend has no brand entry, the second a brand entry with only an id, and
        // neither has stores; use closes each one after its call.
        for (brand in listOf("", """"romeo-burger": {"id": 7}""")) OrderHubBackend("""{"brands": {$brand}, "stores": {}}""").use {
            AppSettings.apiBaseUrl = it.url
            UpdateAppColorUseCase.execute("https://orderhub.example/store/centro/")
        }
        // apiBaseUrl still points at the closed second backend, so this call covers the
        // failing-connection path.
        UpdateAppColorUseCase.execute("https://orderhub.example/store/centro/")
        assertEquals(Color.BLUE to "praia", activity.window.statusBarColor to AppSettings.storeEncoded)
    }

    @Test
    fun startSendsTheDeviceTokenThenLoginAndNewTokensRegisterForTheUser() {
        waitFor { backend.brandTokens.isNotEmpty() }
        // Start-up sent exactly one brand token, the device's own.
        assertEquals(listOf("romeo-burger" to deviceToken), backend.brandTokens.texts("brand").zip(backend.brandTokens.texts("token")))
        (shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface).loginWithToken("a@b.c", "5", "user")
        waitFor { backend.userTokens.isNotEmpty() }
        val service = Robolectric.setupService(NotificationService::class.java)
        // The socket is bound but never answers, so onNewToken's request stays pending; it must
        // still return within 2 seconds and not block the caller.
        ServerSocket(0).use { silent -> // answers nothing
            AppSettings.apiBaseUrl = "http://127.0.0.1:${silent.localPort}"
            // Closing the socket after 3 seconds makes the pending request fail instead of hanging
            // the test.
            thread { Thread.sleep(3000); silent.close() }
            val started = System.currentTimeMillis()
            service.onNewToken("lost")
            shadowOf(service.mainLooper).idle()
            assertTrue(System.currentTimeMillis() - started < 2000)
            // accept returns the queued connection, which shows onNewToken did try to reach the
            // backend; without one it would block until the close and fail.
            silent.accept().close()
        }
        AppSettings.apiBaseUrl = backend.url
        service.onNewToken("fresh")
        // Only the login registration and "fresh" reach this backend; "lost" went to the silent
        // socket.
        waitFor { backend.userTokens.size == 2 }
        assertEquals(listOf("user" to deviceToken, "user" to "fresh"), backend.userTokens.texts("access_token").zip(backend.userTokens.texts("token")))
        // The stored push token is the latest one, "fresh", not "lost".
        assertEquals("user" to "fresh", AppSettings.getAccessToken() to AppPreferences.load("pushToken"))
    }

    @Test
    fun tokenListenerKindsAFailedTaskAndAnEmptyToken() {
        // Waiting for start-up's own send first keeps it from racing the counts below.
        waitFor { backend.brandTokens.isNotEmpty() }
        val failed = Tasks.forException<String>(IllegalStateException("no play services"))
        PushTokenCompleteListener.storeTokenListener.onComplete(Tasks.forResult("kept"))
        assertEquals("kept", DeliveryDiretoGateway.pushToken)
        // This listener rethrows a failed task as a RuntimeException.
        assertThrows(RuntimeException::class.java) { PushTokenCompleteListener.waitListener.onComplete(failed) }
        // Neither a failed task nor an empty token is sent, and neither overwrites the stored push
        // token.
        for (task in listOf(failed, Tasks.forResult(""))) PushTokenCompleteListener.pushTokenListener.onComplete(task)
        assertEquals(listOf(deviceToken, deviceToken), backend.brandTokens.texts("token"))
        assertEquals(deviceToken, AppPreferences.load("pushToken"))
        FirebaseGateway.subscribeToTopic("promos")
        assertTrue("promos" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun onlyAnOpenedPushWithACampaignIsReported() {
        // An empty campaign and a missing campaign are both ignored.
        FirebaseGateway.trackPushOpen(Intent().putExtra("campaign", ""))
        FirebaseGateway.trackPushOpen(Intent().putExtra("title", "no campaign"))
        start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("campaign", "c-9").putExtra("order", 12).putExtra("none", null as String?))
        waitFor { backend.pushOpens.isNotEmpty() }
        // Leaves time for any extra report to arrive, so single() proves there is just one.
        Thread.sleep(200)
        assertEquals(mapOf("campaign" to "c-9", "order" to "12"), backend.pushOpens.single().mapValues { it.value.jsonPrimitive.content })
    }
}
