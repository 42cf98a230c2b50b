/*
 * Connects WebView prompts to native UI. A geolocation request stores its origin and callback in
 * MainActivity's static fields and asks for fine location permission. A JavaScript confirm() is
 * shown as a dialog whose buttons answer the page's JsResult.
 */
package com.ellenia.direto.webview.client

import android.Manifest
import android.app.Activity
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.ellenia.direto.webview.MainActivity
import dialog.JsResultClickListener

class DeliveryDiretoWebChromeClient(private val activity: Activity) : WebChromeClient() {

    /**
     * The callback is not answered here. It waits in MainActivity for the permission result, which
     * arrives with request code 500. A second prompt overwrites the stored origin and callback.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
        MainActivity.geolocationOrigin = origin
        MainActivity.geolocationCallback = callback
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 500)
    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {

        AlertDialog.Builder(view.context).run {
            setMessage(message)

            // Both buttons wrap the same JsResult and differ only in the second argument.
            setPositiveButton("OK", JsResultClickListener(result, 0))
            setNegativeButton("Cancelar", JsResultClickListener(result, 1))

            // Without this, back or an outside tap could close the dialog without either button
            // answering the page's pending confirm().
            setCancelable(false)
            show()
        }

        // Returning true tells the WebView that this client is handling the confirm, so the
        // WebView shows no dialog of its own.
        return true
    }

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {
        const val counter = 0
    }
}
