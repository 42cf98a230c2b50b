/*
 * Stand-in for the ordering backend's HTTP API (the real one can't be had here), on the JDK's HTTP
 * server at 127.0.0.1: answers brand and store requests from orderhub-data.json beside it, in the
 * envelopes the app decodes, and records the push tokens and push opens it is sent.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class OrderHubBackend(data: String = File("stubs/backend/orderhub-data.json").readText()) : AutoCloseable {
    private val held = Json.parseToJsonElement(data).jsonObject

    /** Push tokens sent for a brand and for a user (access_token). */
    val brandTokens = CopyOnWriteArrayList<JsonObject>()
    val userTokens = CopyOnWriteArrayList<JsonObject>()

    /** The extras of each opened push. */
    val pushOpens = CopyOnWriteArrayList<JsonObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    /** The base URL to point the app's AppSettings.apiBaseUrl at. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        if (exchange.requestMethod == "GET" && path.size == 2 && path[0] in setOf("brands", "stores")) {
            // data is null when nothing is held under the id.
            val found = held[path[0]]!!.jsonObject[path[1]]
            val data = if (found != null && path[0] == "brands") JsonObject(mapOf("brand" to found)) else found
            return reply(exchange, 200, if (data == null) "not_found" else "success", data)
        }
        val body = Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            path.size == 3 && path[0] == "brands" && path[2] == "push-tokens" ->
                brandTokens.add(JsonObject(body + ("brand" to JsonPrimitive(path[1]))))
            path == listOf("users", "push-tokens") && !bearer.isNullOrEmpty() ->
                userTokens.add(JsonObject(body + ("access_token" to JsonPrimitive(bearer))))
            path == listOf("push-opens") -> pushOpens.add(body)
            else -> return reply(exchange, 404, "not_found", null)
        }
        reply(exchange, 200, "success", null)
    }

    private fun reply(exchange: HttpExchange, code: Int, status: String, data: JsonElement?) {
        val bytes = JsonObject(mapOf("status" to JsonPrimitive(status), "data" to (data ?: JsonNull))).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
