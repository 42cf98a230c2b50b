/*
 * Tests DeliveryWebViewClient's handling of navigation, page starts and requests. It covers which
 * URLs stay in the WebView, closing the sign-up modal, and clearing cookies on logout. It checks
 * how a Google prepare link opens the browser with its state rewritten, and how a Facebook OAuth
 * page becomes a native login whose token is loaded into the web app. Each call goes straight to
 * the client through the WebView's shadow.
 */
package com.ellenia.direto.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

class WebViewClientTest : AppTest() {
    private val activity by lazy { start().get() }
    private val webView get() = activity.webView
    private val client get() = shadowOf(webView).webViewClient

    @Test
    fun navigationRules() {
        // An https page on a subdomain stays in the WebView (false).
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.orderhub.example/menu"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://orderhub.example/menu"))
        // An http page is handed to another app, with the URL as the intent's data.
        assertEquals("http://orderhub.example/menu", shadowOf(activity).nextStartedActivity.dataString)
        // From here Robolectric fails a start that no activity can handle, yet the client still
        // reports an unhandled scheme as consumed.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "no-app:menu"))

        shadowOf(webView).setCanGoBack(true)
        client.shouldOverrideUrlLoading(webView, "https://www.orderhub.example/a/modal/sign-up/close")
        client.onPageStarted(webView, "https://orderhub.example/", null)
        client.onPageStarted(webView, "https://orderhub.example/", null)
        // The close link and two page starts give one goBack and one reload in total, so the
        // second start repeats neither.
        assertEquals(1 to 1, shadowOf(webView).goBackInvocations to shadowOf(webView).reloadInvocations)

        CookieManager.getInstance().setCookie("https://orderhub.example", "session=1")
        // A saved cookie preference that logout must empty.
        AppPreferences.save("cookie", "session=1")
        // A main-frame GET to the logout path clears the site's cookies and the saved preference,
        // even though the request itself is only intercepted.
        client.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://orderhub.example/account/logout")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertNull(CookieManager.getInstance().getCookie("https://orderhub.example"))
        assertEquals("", AppPreferences.load("cookie"))
    }

    @Test
    fun googlePrepareOpensTheBrowserWithTheRewrittenState() {
        // Starting the activity first assigns AppPreferences.preferences, which the storeEncoded
        // setter writes through.
        activity
        AppSettings.storeEncoded = "centro"
        // The page's state carries a hostname that the client must replace.
        val state = URLEncoder.encode("""{"redirect":"/menu","hostname":"evil.example"}""", "UTF-8")
        // True: the prepare page opens outside the WebView and the Google sign-in flag is set.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://orderhub.example/google/prepare?state=$state"))
        assertTrue(MainActivity.googleSigninStarted)
        val browser = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("https://orderhub.example/google/prepare", browser.toString().substringBefore('?'))
        // The hostname becomes the prepare link's own host, and brand, social type, store code and
        // app scheme are appended.
        assertEquals("""{"redirect":"/menu","hostname":"orderhub.example","brand_encoded":"romeo-burger",""" +
            """"social_type":"google","store_encoded":"centro","scheme":"romeoburger"}""", browser.getQueryParameter("state"))
        val nested = URLEncoder.encode("""{"a":{"b":1}}""", "UTF-8")
        for (url in listOf("https://orderhub.example/google/prepare", "https://orderhub.example/google/prepare?state=$nested")) {
            // A prepare link without state, or with a nested JSON value, throws.
            assertThrows(Exception::class.java) { client.shouldOverrideUrlLoading(webView, url) }
        }
    }

    @Test
    fun facebookOAuthLogsInNativelyAndLoadsTheTokenIntoTheWebApp() {
        val oauth = "https://www.facebook.com/v12.0/dialog/oauth?client_id=1"
        // The OAuth page is not loaded; a native Facebook login is started for a result.
        assertTrue(client.shouldOverrideUrlLoading(webView, oauth))
        assertTrue(MainActivity.facebookSigninStarted)
        val login = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        // A cancelled login loads nothing new.
        assertEquals(MainActivity.HOME_URL, shadowOf(webView).lastLoadedUrl)

        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("access_token", "fb tok"))
        val loaded = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // A successful login loads "/facebook/login" with the token and a state holding only the
        // brand code.
        assertEquals("/facebook/login", loaded.path)
        assertEquals("fb tok", loaded.getQueryParameter("facebook_token"))
        assertEquals("""{"brand_encoded":"romeo-burger"}""", loaded.getQueryParameter("state"))
    }
}
