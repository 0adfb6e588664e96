/*
 * Holds the small runtime pieces of the SDK: the server-tunable SDKConfig with its defaults, a
 * volatile holder for the current config, the tracker fields, a shared Moshi instance, a clock
 * corrected to server time, and the per-install session counter.
 */
package ir.dorravo.runtime

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ir.dorravo.utils.TimeDuration
import java.util.UUID
import java.util.concurrent.TimeUnit

internal const val PREFERENCES = "metrix"

internal data class SDKConfig(
    val signalDebounce: TimeDuration = TimeDuration(500, TimeUnit.MILLISECONDS),
    val signalBufferSize: Int = 5,
    val sessionStartLimit: Int = 10,
    val sessionStopLimit: Int = 10,
    val customEventLimit: Int = 100,
    val systemEventLimit: Int = 20
)

internal class MetrixConfig {
    @Volatile
    var current = SDKConfig()

    fun config() = current
}

internal class TrackerConfig {
    var defaultTracker: String? = null
    var store: String? = null
}

internal class MoshiHolder {
    /**
     * KotlinJsonAdapterFactory lets Moshi build Kotlin data classes by reflection, filling absent
     * JSON fields from constructor defaults.
     */
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
}

internal class TimeProvider {
    private var offset = 0L

    fun updateServerTime(serverTime: Long) {
        // The offset makes now() follow the server clock. A server time 2000 ms ahead of the
        // device gives now() values 2000 ms ahead.
        offset = serverTime - System.currentTimeMillis()
    }

    fun now() = System.currentTimeMillis() + offset
}

/** The running session: a new id each start, its number counted across starts. */
internal class SessionInfo(context: Context) {
    val id = UUID.randomUUID().toString()
    /**
     * Read, incremented and stored once for each SessionInfo: the first start gives 1 and the next
     * gives 2. apply writes asynchronously.
     */
    val num = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).run {
        (getInt("sessionNum", 0) + 1).also { edit().putInt("sessionNum", it).apply() }
    }
}
