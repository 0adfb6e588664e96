/*
 * Keeps one BehaviorRelay of Boolean for each startup milestone, each starting at false. The mark
 * methods set a relay to true. The wait methods turn a relay into a Completable that finishes on
 * its first true value and is observed on the cpu thread.
 */
package ir.dorravo.runtime

import android.content.Context
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

/**
 * This class holds events that might be useful to subscribe to for different Rx streams.
 */
internal class MetrixLifecycle @Inject constructor(context: Context) {

    val preInitRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val startupRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val referrerRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val configUpdateRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val sessionRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    fun markConfigUpdated() {
        configUpdateRelay.accept(true)
    }

    fun markReferrerReceived() {
        referrerRelay.accept(true)
    }

    /**
     * Because a BehaviorRelay replays its latest value, a subscriber that arrives after
     * markConfigUpdated completes at once; one that arrives earlier waits for the first true
     * value.
     */
    fun waitForConfigUpdate(): Completable = configUpdateRelay
        .filter { it }
        .take(1)
        .ignoreElements()
        .observeOn(Schedulers.cpuThread)

    fun waitForPreInit(): Completable = preInitRelay
        .filter { it }
        .take(1)
        .ignoreElements()
        .observeOn(Schedulers.cpuThread)

}
