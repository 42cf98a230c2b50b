/*
 * Shows the ordering web app in a WebView built in code, after setting up shared preferences, the
 * colour use case's activity, the "other" notification channel, both WebView clients and the
 * "Android" JavaScript bridge. The first page is a deep link from the launching intent or
 * HOME_URL, and later deep links arrive through onNewIntent. The companion's mutable fields carry
 * state between this activity and the clients: the Google and Facebook sign-in flags, the one-shot
 * history clear, and a pending geolocation prompt answered in onRequestPermissionsResult.
 */
package com.ellenia.direto.webview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.ellenia.direto.webview.client.DeliveryDiretoWebChromeClient
import com.ellenia.direto.webview.client.DeliveryWebViewClient
import com.ellenia.direto.webview.client.WebAppInterface
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.gateway.FirebaseGateway
import com.ellenia.direto.webview.usecases.UpdateAppColorUseCase
import com.ellenia.romeoBurger.R
import com.facebook.internal.CallbackManagerImpl
import java.lang.ref.WeakReference

/**
 * The app's one screen: the ordering web app in a full-screen WebView.
 */
class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView
    /**
     * The same instance goes to DeliveryWebViewClient and answers onActivityResult, so Facebook
     * login results reach whatever the client registered on it.
     */
    private val callbackManager = CallbackManagerImpl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPreferences.preferences = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // A weak reference, so the use case's static slot does not keep a destroyed activity
        // alive; get() then yields null and no colour is applied.
        UpdateAppColorUseCase.activity = WeakReference(this)
        // Notifications are posted on this channel id; creating an existing channel again does not
        // duplicate it.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("other", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Outros")
                .build()
        )

        // webView is lateinit, and onNewIntent and onBackPressed rely on onCreate having set it.
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        webView.webViewClient = DeliveryWebViewClient(this, callbackManager, webView)
        webView.webChromeClient = DeliveryDiretoWebChromeClient(this)
        webView.addJavascriptInterface(WebAppInterface(this), JS_INTERFACE)
        setContentView(webView)

        FirebaseGateway.refreshDeviceToken()
        FirebaseGateway.trackPushOpen(intent)
        // A deep link wins over HOME_URL, and handling one here also arms shouldClearHistory.
        webView.loadUrl(deepLinkPage(intent) ?: HOME_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent that is not a deep link loads nothing, so the current page stays.
        deepLinkPage(intent)?.let { webView.loadUrl(it) }
    }

    /** A deep link on the app's scheme names the page to load: the same address over https. */
    private fun deepLinkPage(intent: Intent): String? {
        val data = intent.data ?: return null
        // Only an ACTION_VIEW intent on the app's own scheme counts; any other action or scheme
        // returns null with no side effects.
        if (intent.action != Intent.ACTION_VIEW || data.scheme != getString(R.string.app_scheme)) return null
        // A deep link marks the end of any Google sign-in in progress and asks the next finished
        // page to drop the WebView history.
        googleSigninStarted = false
        shouldClearHistory = true
        // Only the scheme changes: a "romeoburger:" link keeps its host, path and query, for
        // example "/google/login?code=9".
        return data.buildUpon().scheme("https").build().toString()
    }

    @Deprecated("Results of the Facebook sign-in still arrive here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // True only when the request code belongs to the callback manager, so other results leave
        // the Facebook flag set.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            facebookSigninStarted = false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 500 is the request code used for the location permission; an empty result, as from an
        // interrupted request, counts as denied.
        if (requestCode == 500) {
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // Nothing happens when no prompt is pending; false asks the WebView not to retain the
            // decision.
            geolocationCallback?.invoke(geolocationOrigin, granted, false)
        }
    }

    @Deprecated("Back goes back in the WebView's history while it can")
    override fun onBackPressed() {
        // Back walks the page history first and finishes the activity only when there is nothing
        // left.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        const val HOME_URL = "https://orderhub.example/"
        const val JS_INTERFACE = "Android"

        /** One-shot: the next finished page clears the WebView's history. */
        var shouldClearHistory = false
        /**
         * Set by the WebView client when a sign-in starts and cleared by a deep link or a handled
         * Facebook result.
         */
        var googleSigninStarted = false
        var facebookSigninStarted = false

        /** Kept from the geolocation prompt until the permission result answers it. */
        var geolocationOrigin: String? = null
        /**
         * The third argument passed to it is always false, so every prompt is asked afresh.
         */
        var geolocationCallback: GeolocationPermissions.Callback? = null
    }
}
