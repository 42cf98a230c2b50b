package com.ellenia.direto.webview

import androidx.core.app.NotificationManagerCompat
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The README's start example (-Dtest=StartExample): the app under Robolectric, and what it shows. */
class StartExample : AppTest() {
    @Test
    fun showWhatTheAppShows() {
        val activity = start().get()
        // The colour before the backend answers. The wait below ends when the brand colour
        // replaces it.
        val shownColor = activity.window.statusBarColor
        // Robolectric's WebView loads no page: start the loaded one as the WebView would.
        val web = shadowOf(activity.webView)
        web.webViewClient.onPageStarted(activity.webView, web.lastLoadedUrl, null)
        waitFor { activity.window.statusBarColor != shownColor }
        val channel = NotificationManagerCompat.from(activity).getNotificationChannel("other")!!
        println("WebView shows: ${web.lastLoadedUrl}")
        // Masking with 0xFFFFFF drops the alpha byte, so six hex digits are printed.
        println("Status bar colour: #%06X (from ${backend.url})".format(activity.window.statusBarColor and 0xFFFFFF))
        println("Notification channel: ${channel.id} (${channel.name})")
        println("JavaScript interface: window.${MainActivity.JS_INTERFACE}")
    }
}
