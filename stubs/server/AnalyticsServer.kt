package server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the analytics server: an HTTP server at the manifest's `ir.dorravo.server`. It serves its config,
 * keeps each parcel under the user id it gives the install, and answers attribution from the user's parcels.
 */
object AnalyticsServer {
    /** Its own settings: the config it serves, and the link base of its trackers' deeplinks. */
    private val config = mapOf("customEventLimit" to 50, "systemEventLimit" to 20)
    private const val DEEPLINK_BASE = "hokm://tracker/"
    val parcels = CopyOnWriteArrayList<Map<String, Any?>>()
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        server = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            createContext("/") { answer(it) }
            start()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun events() = parcels.flatMap { it["events"] as List<Map<String, Any?>> }

    private fun answer(exchange: HttpExchange) {
        val answer = when (exchange.requestURI.path) {
            "/config" -> config
            "/events" -> {
                @Suppress("UNCHECKED_CAST")
                val parcel = json.fromJson(exchange.requestBody.reader().readText()) as Map<String, Any?>
                val userId = parcel["userId"] ?: UUID.randomUUID().toString()
                parcels.add(parcel + ("userId" to userId))
                mapOf("userId" to userId, "timestamp" to System.currentTimeMillis())
            }
            "/attribution" -> {
                val userId = exchange.requestURI.query.substringAfter("userId=")
                val last = parcels.lastOrNull { it["userId"] == userId }
                val tracker = last?.get("tracker") as String?
                mapOf("tracker" to (tracker ?: "organic"), "store" to last?.get("store"), "deeplink" to tracker?.let { DEEPLINK_BASE + it })
            }
            else -> null
        }
        val body = json.toJson(answer).toByteArray()
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
