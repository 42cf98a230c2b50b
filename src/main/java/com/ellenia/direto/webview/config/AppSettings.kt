package com.ellenia.direto.webview.config

/** The app's brand, the backend's address, and (in AppPreferences) the user's token and the store. */
object AppSettings {
    private const val BRAND_ENCODED = "romeo-burger"

    /** Base URL of the ordering backend's API. */
    var apiBaseUrl = "https://api.orderhub.example"

    /** The store the last page named, or null before any did. */
    var storeEncoded: String?
        get() = AppPreferences.load("store_encoded").ifEmpty { null }
        set(value) = AppPreferences.save("store_encoded", value ?: "")

    /**
     * Lets callers that take an AppSettings value, such as sendPushToken, receive this object.
     */
    fun get(): AppSettings = this

    fun brandEncoded(): String = BRAND_ENCODED

    /** Empty while no user is signed in. */
    fun getAccessToken(): String = AppPreferences.load("access_token")

    /**
     * Saving an empty token makes getAccessToken report that no user is signed in.
     */
    fun setAccessToken(token: String) = AppPreferences.save("access_token", token)
}
