/*
 * Covers what MainActivity sets up and how it reacts to input. It checks the start page and the
 * parts joined at start, back navigation, a deep link with its one-time history clear, and the
 * JavaScript bridge's share and copy. It also covers the geolocation prompt with its permission
 * answer, and the confirm dialog's buttons. Each test drives the shadow WebView and its clients
 * directly, because Robolectric loads no pages.
 */
package com.ellenia.direto.webview

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.JsResult
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.ellenia.direto.webview.client.DeliveryDiretoWebChromeClient
import com.ellenia.direto.webview.client.DeliveryWebViewClient
import com.ellenia.direto.webview.client.WebAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    private val controller by lazy { start() }
    private val activity get() = controller.get()
    /**
     * A getter, so every use reads the current activity's WebView shadow.
     */
    private val web get() = shadowOf(activity.webView)

    @Test
    fun startShowsTheWebAppWithItsPartsJoinedAndBackGoesBackInIt() {
        assertEquals(MainActivity.HOME_URL, web.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled && activity.webView.settings.domStorageEnabled)
        assertTrue(web.webViewClient is DeliveryWebViewClient && web.webChromeClient is DeliveryDiretoWebChromeClient)
        assertNotNull(NotificationManagerCompat.from(activity).getNotificationChannel("other"))
        web.setCanGoBack(true)
        // With history available, back calls goBack once and the activity keeps running.
        activity.onBackPressed()
        assertEquals(1 to false, web.goBackInvocations to activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        // With no history, back falls through to the default and finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deepLinkOnTheAppSchemeLoadsItsPageAndClearsHistoryOnce() {
        // newIntent reaches onNewIntent on the running activity, not onCreate.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("romeoburger://orderhub.example/google/login?code=9")))
        assertEquals("https://orderhub.example/google/login?code=9", web.lastLoadedUrl)
        // A finished page consumes the flag: history is cleared once and shouldClearHistory goes
        // back to false.
        web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
        assertTrue(web.wasClearHistoryCalled() && !MainActivity.shouldClearHistory)
    }

    @Test
    fun bridgeSharesThroughAChooserAndCopiesToTheClipboard() {
        val bridge = web.getJavascriptInterface("Android") as WebAppInterface
        bridge.share("Pedido 12")
        val chooser = shadowOf(activity).nextStartedActivity
        // The share arrives as a chooser wrapping an ACTION_SEND intent that carries the text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "Pedido 12"), listOf(chooser.action, send.action, send.getStringExtra(Intent.EXTRA_TEXT)))
        bridge.copy("CUPOM10")
        assertEquals("CUPOM10", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun geolocationPromptAsksForFineLocationAndTheResultAnswersIt() {
        var answer: Pair<String?, Boolean>? = null
        // The lambda records the origin and decision that the permission result passes back.
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://orderhub.example") { origin, allow, _ -> answer = origin to allow }
        val request = shadowOf(activity).lastRequestedPermission
        // The prompt asks for fine location under request code 500, the code the activity's result
        // handler checks.
        assertEquals(500 to listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestCode to request.requestedPermissions.toList())
        // -1 is PERMISSION_DENIED, so the stored callback gets false along with the origin kept
        // from the prompt.
        activity.onRequestPermissionsResult(500, request.requestedPermissions, intArrayOf(-1))
        assertEquals("https://orderhub.example" to false, answer)
    }

    @Test
    fun confirmDialogIsNotCancelableAndItsButtonsConfirmOrCancel() {
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            // A JsResult with a no-op receiver; its shadow records whether cancel was called.
            val result = JsResult {}
            // True means the client shows its own dialog instead of the WebView's default.
            assertTrue(web.webChromeClient.onJsConfirm(activity.webView, "https://orderhub.example", "Pedir?", result))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog cannot be dismissed without a button, so the page always gets an answer.
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.getButton(button).performClick()
            // The button's click handling is posted to the main looper and runs only once it is
            // idle.
            shadowOf(Looper.getMainLooper()).idle()
            // Positive confirms, and negative cancels without confirming.
            assertEquals(listOf(button == AlertDialog.BUTTON_POSITIVE, button == AlertDialog.BUTTON_NEGATIVE), listOf(result.result, shadowOf(result).wasCancelled()))
        }
    }
}
