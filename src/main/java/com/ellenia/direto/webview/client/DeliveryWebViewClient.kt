/*
 * Steers a WebView's navigation. Links on the app's own https hosts load in place, other links go
 * to external apps, and Google and Facebook sign-in links start native flows. Static flags in
 * MainActivity share state with the activity: one clears history after a load, and others mark
 * that a sign-in has started. Every page start runs the color update use case. A request whose
 * path ends in /logout wipes cookies and the saved cookie preference. The reload flag links two
 * callbacks: closing the sign-up modal sets it, and the next page start reloads once.
 */
package com.ellenia.direto.webview.client

import app.login.LoginFacebookCallback
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.ellenia.direto.webview.MainActivity
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.usecases.OpenFacebookSigninCallback
import com.ellenia.direto.webview.usecases.UpdateAppColorUseCase
import com.ellenia.romeoBurger.R
import com.facebook.CallbackManager
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class DeliveryWebViewClient(
    private val activity: ComponentActivity,
    private val callbackManager: CallbackManager,
    private val webView: WebView
) : WebViewClient() {
    /**
     * Set only by the sign-up close branch and consumed by the next onPageStarted.
     */
    private var reload = false

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        // The flag is reset before clearing, so history is cleared once per request and the page
        // that just finished stays as the current entry.
        if (MainActivity.shouldClearHistory) {
            MainActivity.shouldClearHistory = false
            webView.clearHistory()
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // The flag is cleared before reload() so the reload's own page start does not trigger
        // another reload.
        if (reload) {
            reload = false
            webView.reload()
        }
        // Runs in the activity's lifecycle scope, so it is cancelled with the activity. A null url
        // skips the update.
        activity.lifecycleScope.launch {
            url?.let { UpdateAppColorUseCase.execute(it) }
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Matches only the end of the path and ignores the query, so "/account/logout?x=1"
        // matches. The request itself still loads normally through super.
        request?.url?.path?.let {
            if (it.endsWith("/logout")) {
                CookieManager.getInstance().removeAllCookies(null)
                AppPreferences.save("cookie", "")
            }
        }

        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Branch order matters because the first match wins. The Google check comes before isAppUrl,
     * so a prepare link on the app host still leaves the WebView. Every branch except isAppUrl
     * returns true, which stops the WebView from loading the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        when {
            url.contains("/google/prepare") -> {
                MainActivity.googleSigninStarted = true
                activity.run {
                    // The state parameter is decoded and parsed as a flat JSON object of
                    // primitives. The code then adds or overwrites keys. For example,
                    // {"next":"/menu"} gains brand_encoded, social_type "google", hostname and
                    // scheme, plus store_encoded only when a store is set.
                    val appState = Uri.parse(url).getQueryParameter("state")
                    val appStateMap = Json.decodeFromString<MutableMap<String, JsonPrimitive>>(
                        URLDecoder.decode(appState, "UTF-8")
                    )

                    appStateMap["brand_encoded"] = JsonPrimitive(AppSettings.brandEncoded())
                    appStateMap["social_type"] = JsonPrimitive("google")
                    appStateMap["hostname"] = JsonPrimitive("orderhub.example")
                    AppSettings.storeEncoded?.let { store ->
                        appStateMap["store_encoded"] = JsonPrimitive(store)
                    }
                    appStateMap["scheme"] = JsonPrimitive(getString(R.string.app_scheme))

                    val newState = Json.encodeToString<MutableMap<String, JsonPrimitive>>(appStateMap)
                    // The new state is URL-encoded as a single state parameter on the fixed
                    // prepare address and opened outside the app.
                    val query = mapOf("state" to newState)
                        .map { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
                        .joinToString(separator = "&")
                    val uri = Uri.parse("https://orderhub.example/google/prepare?$query")

                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }

            isAppUrl(url) -> {
                return false
            }

            // The WebView goes back to the page under the modal and then reloads it on its next
            // page start.
            url.contains("/a/modal/sign-up/close") -> {
                webView.goBack()
                reload = true
            }

            // Both substrings may appear anywhere, including in the query.
            url.contains("facebook.com") && url.contains("oauth") -> {
                MainActivity.facebookSigninStarted = true

                activity.apply {
                    // On a successful login, the WebView loads the server login address with the
                    // access token and a JSON state of brand and optional store, each URL-encoded.
                    val facebookCallback: (result: LoginResult) -> Unit = { result ->
                        val token = result.accessToken.token
                        val state = buildJsonObject {
                            put("brand_encoded", JsonPrimitive(AppSettings.brandEncoded()))
                            AppSettings.storeEncoded?.let { store ->
                                put("store_encoded", JsonPrimitive(store))
                            }
                        }

                        webView.loadUrl(
                            "https://orderhub.example/facebook/login" +
                                    "?facebook_token=${URLEncoder.encode(token, StandardCharsets.UTF_8.toString())}" +
                                    "&state=${URLEncoder.encode(state.toString(), StandardCharsets.UTF_8.toString())}"
                        )
                    }

                    val loginManager = LoginManager.getInstance()
                    val signinCallback = OpenFacebookSigninCallback(facebookCallback)
                    // registerCallback exists only on CallbackManagerImpl. This check raises a
                    // FacebookException instead of a cast failure and smart-casts the manager for
                    // the next call.
                    if (callbackManager !is CallbackManagerImpl) {
                        throw FacebookException("Unexpected CallbackManager, please use the provided Factory.")
                    }
                    // The callback is registered before login starts, so a login result with this
                    // request code goes through LoginFacebookCallback into signinCallback.
                    callbackManager.registerCallback(
                        CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                        LoginFacebookCallback(loginManager, signinCallback)
                    )

                    LoginManager
                        .getInstance()
                        .logInWithReadPermissions(activity, listOf("email"))
                }
            }

            else -> try {
                // If no app can open the URL, the exception is swallowed and the WebView stays on
                // the current page.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) { }
        }

        return true
    }

    /**
     * Requires https and an exact, case-insensitive match on one of two hosts. An http link,
     * another subdomain, or a URL without a host, such as mailto:, returns false.
     */
    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host.equals("orderhub.example", ignoreCase = true) ||
                host.equals("app.orderhub.example", ignoreCase = true))
    }
}
