package com.ellenia.direto.webview.usecases

import android.app.Activity
import android.net.Uri
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import java.io.IOException
import java.lang.ref.WeakReference

/** Remembers the store a page names and colours the status bar with the brand's primary colour. */
object UpdateAppColorUseCase {
    /** The activity to colour; MainActivity sets it. */
    var activity: WeakReference<Activity>? = null

    /** A failed request, a response without data, a failed decoding or a bad colour leave the app as it was. */
    suspend fun execute(url: String) {
        // IllegalArgumentException also covers kotlinx.serialization's SerializationException,
        // which is raised when a response fails to decode.
        try {
            // The store is remembered only when the backend returns data for it. Otherwise the
            // previous store stays.
            storeEncodedIn(url)?.let { encoded ->
                DeliveryDiretoGateway.getStore(encoded).data?.let { store ->
                    AppSettings.storeEncoded = encoded
                    // apply() writes to disk asynchronously, but later reads in this process
                    // already see the new id.
                    AppPreferences.preferences.edit().putLong("store_id", store.id).apply()
                }
            }
            // The brand is asked for even when the URL names no store.
            val brand = DeliveryDiretoGateway.getBrand(AppSettings.brandEncoded()).data?.brand ?: return
            val color = brand.brandSettings.primaryColor
            // Nothing is coloured once the activity is gone.
            activity?.get()?.window?.statusBarColor = color
        } catch (e: IOException) {
        } catch (e: IllegalArgumentException) {
        }
    }

    /** The path segment after "store": https://orderhub.example/store/<encoded>/... */
    private fun storeEncodedIn(url: String): String? {
        val segments = Uri.parse(url).pathSegments
        val store = segments.indexOf("store")
        // For example, /store/centro/menu gives "centro". A path ending at "store" gives null, and
        // only the first "store" segment counts.
        return if (store < 0) null else segments.getOrNull(store + 1)
    }
}
