/*
 * Makes the SDK's blocking HTTP calls. request appends a path to the configured server, can post a
 * body, and parses the reply into the requested class with Moshi.
 */
package ir.dorravo.courier

import android.content.Context
import android.content.pm.PackageManager
import ir.dorravo.runtime.MoshiHolder
import java.net.HttpURLConnection
import java.net.URL

/** Asks the analytics server at the app's `ir.dorravo.server` meta-data; a body is posted as JSON. */
internal class NetworkCourier(context: Context, private val moshi: MoshiHolder) {
    /**
     * Read once at construction. Each path is appended to it with no separator, so the base must
     * end in a slash for paths such as config to form a proper URL.
     */
    private val server = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData.getString("ir.dorravo.server")

    /**
     * Blocks the calling thread. Without a body the call is a GET; setting doOutput and writing
     * the stream makes HttpURLConnection send a POST.
     */
    fun <T> request(path: String, type: Class<T>, body: String? = null): T {
        val connection = URL(server + path).openConnection() as HttpURLConnection
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading the input stream completes the exchange. An HTTP error status throws an
        // IOException here, and a JSON null reply throws through the non-null assertion.
        return connection.inputStream.bufferedReader().use { moshi.moshi.adapter(type).fromJson(it.readText())!! }
    }
}
