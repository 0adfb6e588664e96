/*
 * Builds the SDK's objects once, each from objects made above it, and start launches the first
 * work. Several managers start work inside their constructors: AttributionManager subscribes to
 * the store's first sent signal, so it is created eagerly, while the signature and deeplink
 * managers are created only when their Provider is first asked. start queues the session-start
 * event on the single SDK thread, marks the pre-init and referrer steps in the lifecycle, and
 * queues a blocking config request behind that event on the same thread.
 */
package ir.dorravo.di

import android.content.Context
import ir.dorravo.AttributionManager
import ir.dorravo.DeeplinkManager
import ir.dorravo.SDKSignatureManager
import ir.dorravo.UserIdManager
import ir.dorravo.courier.NetworkCourier
import ir.dorravo.messaging.MessagingManager
import ir.dorravo.runtime.MetrixConfig
import ir.dorravo.runtime.MetrixLifecycle
import ir.dorravo.runtime.MoshiHolder
import ir.dorravo.runtime.SDKConfig
import ir.dorravo.runtime.SessionInfo
import ir.dorravo.runtime.TaskExecutor
import ir.dorravo.runtime.TimeProvider
import ir.dorravo.runtime.TrackerConfig
import ir.dorravo.sending.EventDispatcher
import ir.dorravo.sending.EventStore
import ir.dorravo.sending.ParcelStamper
import javax.inject.Provider

/** The SDK's object graph, built by hand. */
internal class MetrixComponent(context: Context) {
    private val moshi = MoshiHolder()
    private val networkCourier = NetworkCourier(context, moshi)
    private val timeProvider = TimeProvider()
    private val userIds = UserIdManager(context)
    private val tracker = TrackerConfig()
    private val session = SessionInfo(context)
    /**
     * Created only when sdkSignatureManager.get() is first called, for example when ParcelStamper
     * stamps its first parcel.
     */
    private val signature by lazy { SDKSignatureManager() }
    val sdkSignatureManager = Provider { signature }
    val metrixConfig = MetrixConfig()
    val metrixLifecycle = MetrixLifecycle(context)
    val eventStore = EventStore(context, metrixConfig, moshi)
    val eventDispatcher = EventDispatcher(
        eventStore, ParcelStamper(sdkSignatureManager, tracker, userIds), metrixConfig, networkCourier,
        userIds, timeProvider, context, metrixLifecycle, moshi
    )
    /**
     * Must come after eventDispatcher, since every session event goes through it.
     */
    private val messaging = MessagingManager(eventDispatcher, session, timeProvider, metrixLifecycle)
    /**
     * Eager because its constructor subscribes to the first sent signal in order to fetch
     * attribution.
     */
    private val attribution = AttributionManager(networkCourier, userIds, eventStore)
    /**
     * DeeplinkManager subscribes only once deeplinkManager.get() first runs. A PublishRelay
     * replays nothing, so signals published before that moment never reach it.
     */
    private val deeplink by lazy { DeeplinkManager(eventStore, attribution) }
    val deeplinkManager = Provider { deeplink }

    fun messagingManager() = messaging
    fun sessionInfo() = session
    fun userIdManager() = userIds
    fun trackerConfig() = tracker
    fun attributionManager() = attribution

    /**
     * Starts the session and flips the lifecycle's flags as their steps are done. The app holds no
     * install-referrer client, so the referrer counts as received.
     */
    fun start() {
        // Schedulers.single runs tasks in order, so the session-start event is stored before the
        // config task below begins.
        TaskExecutor.execute { messaging.startSession() }
        metrixLifecycle.preInitRelay.accept(true)
        metrixLifecycle.markReferrerReceived()
        TaskExecutor.execute {
            try {
                // A blocking request on the SDK's single thread. If it throws, the default
                // SDKConfig stays in place.
                metrixConfig.current = networkCourier.request("config", SDKConfig::class.java)
            } finally {
                // Placed in finally so that the lifecycle learns the config step is over even when
                // the request fails. The exception then reaches TaskExecutor, which logs it.
                metrixLifecycle.markConfigUpdated()
            }
        }
    }
}
