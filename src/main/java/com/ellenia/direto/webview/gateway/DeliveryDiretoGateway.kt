package com.ellenia.direto.webview.gateway

import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.response.BrandResponse
import com.ellenia.direto.webview.response.StoreResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The ordering backend's HTTP API at AppSettings.apiBaseUrl, off the main thread. The reads throw
 * IOException when the backend fails; the sends return whether it took what was sent.
 */
object DeliveryDiretoGateway {
    /** This device's push token, as PushTokenCompleteListener last kept it. */
    var pushToken: String? = null

    /**
     * Fields that the response classes do not declare are skipped instead of failing the decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /** Runs the requests that no caller waits for. */
    val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun getBrand(brandEncoded: String): BrandResponse =
        json.decodeFromString(request("brands/${encode(brandEncoded)}"))

    suspend fun getStore(storeEncoded: String): StoreResponse =
        json.decodeFromString(request("stores/${encode(storeEncoded)}"))

    /** The device's push token for the app's brand and the given store. */
    suspend fun sendPushToken(settings: AppSettings, storeId: Long, token: String?): Boolean =
        send("brands/${encode(settings.brandEncoded())}/push-tokens", tokenBody(storeId, token))

    /** The device's push token for the user whose access token is given. */
    suspend fun registerPushToken(accessToken: String, storeId: Long, token: String): Boolean =
        send("users/push-tokens", tokenBody(storeId, token), accessToken)

    private fun tokenBody(storeId: Long, token: String?) = buildJsonObject {
        put("store_id", storeId)
        // A null token is sent as JSON null.
        put("token", token)
    }

    /** Reports an opened push with its extras; returns at once, the request runs in the background. */
    fun trackPushOpen(extras: Map<String?, String?>) {
        // Entries with a null key are dropped, and null values go out as JSON null. The background
        // scope's SupervisorJob keeps one failed request from cancelling the others.
        background.launch { send("push-opens", buildJsonObject { extras.forEach { (key, value) -> key?.let { put(it, value) } } }) }
    }

    private suspend fun send(path: String, body: JsonObject, accessToken: String? = null): Boolean =
        try {
            // The response body is not used; only a 2xx status matters.
            request(path, body, accessToken)
            true
        } catch (e: IOException) {
            // Only IOException is caught. Any other exception still reaches the caller.
            false
        }

    private suspend fun request(path: String, body: JsonObject? = null, accessToken: String? = null): String =
        withContext(Dispatchers.IO) {
            val connection = URL("${AppSettings.apiBaseUrl}/$path").openConnection() as HttpURLConnection
            try {
                accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                body?.let {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Kotlin's toByteArray encodes as UTF-8, which matches the JSON content type.
                    connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
                }
                // Reading responseCode sends the request and waits for the answer. Any status
                // outside 2xx becomes an IOException.
                if (connection.responseCode !in 200..299) {
                    throw IOException("HTTP ${connection.responseCode} from $path")
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Runs on success and on failure, so no connection is left open.
                connection.disconnect()
            }
        }

    /**
     * Form encoding turns "/" into %2F, so a name stays one path segment. For example, "são paulo"
     * becomes s%C3%A3o+paulo.
     */
    private fun encode(segment: String) = URLEncoder.encode(segment, "UTF-8")
}
