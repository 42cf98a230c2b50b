/*
 * Exposes share, copy and two login calls to page scripts through JavascriptInterface methods.
 * Share opens a chooser with plain text, and copy puts text on the clipboard. Both login calls run
 * LoginUseCase with the token in the activity's lifecycle scope.
 */
package com.ellenia.direto.webview.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.ellenia.direto.webview.usecases.LoginUseCase
import kotlinx.coroutines.launch

class WebAppInterface(private val activity: ComponentActivity) {
    @JavascriptInterface
    fun share(text: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)

            type = "text/plain"
        }
        // A null title gives the chooser the system's default heading.
        val shareIntent = Intent.createChooser(sendIntent, null)
        activity.startActivity(shareIntent)
    }

    @JavascriptInterface
    fun copy(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "Copiado" is only the clip's label; the copied content is text.
        val clip = ClipData.newPlainText("Copiado", text)
        clipboard.setPrimaryClip(clip)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun loginWithToken(email: String, userId: String, token: String) {
        // Bridge calls arrive on a WebView background thread. lifecycleScope runs this coroutine
        // on the main dispatcher and cancels it when the activity is destroyed.
        activity.lifecycleScope.launch {
            LoginUseCase.execute(token)
        }
    }

    @JavascriptInterface
    fun loginFacebook(userId: String, email: String, token: String) {
        activity.lifecycleScope.launch {
            LoginUseCase.execute(token)
        }
    }
}
