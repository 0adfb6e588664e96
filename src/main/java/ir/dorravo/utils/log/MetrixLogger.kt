/*
 * Prints the SDK's logs through android.util.Log. Callers build a LogEntry by chaining calls that
 * set the level, message, tags and parameters, and may throttle it by key.
 */
package ir.dorravo.utils.log

import android.util.Log
import ir.dorravo.utils.TimeDuration

internal object MetrixLogger {
    /**
     * The last print time for each throttle key, guarded because log is synchronized.
     */
    private val lastLogged = HashMap<String, Long>()

    fun newEntry() = LogEntry(Log.WARN)

    fun info(tag: String, message: String, vararg params: Pair<String, Any?>) =
        log(LogEntry(Log.INFO).message(message).tags(tag).apply { this.params.putAll(params) })

    fun warn(tag: String, message: String, vararg params: Pair<String, Any?>) =
        log(newEntry().message(message).tags(tag).apply { this.params.putAll(params) })

    /** The entry's action runs every time; a throttled entry is printed at most once a period per key. */
    @Synchronized
    fun log(entry: LogEntry) {
        entry.action?.invoke()
        entry.throttle?.let { (key, millis) ->
            val now = System.currentTimeMillis()
            // A key never printed counts from 0, so its first entry prints. With a 1000 ms
            // throttle, entries at 0, 400 and 1200 ms after the first print only the first and the
            // last.
            if (now - (lastLogged[key] ?: 0) < millis) return
            lastLogged[key] = now
        }
        Log.println(entry.level, entry.tags, "${entry.message} ${entry.params}")
    }
}

internal class LogEntry(val level: Int) {
    var message = ""
    var tags = ""
    val params = LinkedHashMap<String, Any?>()
    var throttle: Pair<String, Long>? = null
    var action: (() -> Unit)? = null

    fun message(message: String) = apply { this.message = message }
    /**
     * Several tags are joined with a comma and a space into one Log tag.
     */
    fun tags(vararg tags: String) = apply { this.tags = tags.joinToString() }
    fun param(key: String, value: Any?) = apply { params[key] = value }
    fun throttle(key: String, duration: TimeDuration, action: () -> Unit) = apply {
        throttle = key to duration.value()
        this.action = action
    }
}
