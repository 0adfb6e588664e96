/*
 * Pairs an amount with its TimeUnit, so 2 SECONDS gives value() 2000.
 */
package ir.dorravo.utils

import java.util.concurrent.TimeUnit

internal data class TimeDuration(val time: Long, val unit: TimeUnit) {
    /** In milliseconds. */
    fun value() = unit.toMillis(time)
}
