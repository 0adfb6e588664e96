/*
 * Turns SDK calls into events. Each method takes a fresh UUID, the session's id and number where
 * the event type has them, and the time from TimeProvider, then passes the event to
 * EventDispatcher.storeEvent.
 */
package ir.dorravo.messaging

import ir.dorravo.runtime.MetrixLifecycle
import ir.dorravo.runtime.SessionInfo
import ir.dorravo.runtime.TimeProvider
import ir.dorravo.sending.EventDispatcher
import java.util.UUID

/** Makes the events of the running session and hands them to the dispatcher to store. */
internal class MessagingManager(
    private val eventDispatcher: EventDispatcher,
    private val sessionInfo: SessionInfo,
    private val timeProvider: TimeProvider,
    val metrixLifecycle: MetrixLifecycle
) {
    /**
     * A random UUID string for each event, so ids stay distinct across restarts. EventStore uses
     * them as SharedPreferences keys.
     */
    private fun newId() = UUID.randomUUID().toString()

    fun startSession() = eventDispatcher.storeEvent(
        SessionStartEvent(EventType.SESSION_START, newId(), sessionInfo.id, sessionInfo.num, timeProvider.now())
    )

    /**
     * The slug becomes the event's name, and metrics stay null.
     */
    fun newEvent(slug: String, attributes: Map<String, String?>?) = eventDispatcher.storeEvent(
        CustomEvent(EventType.CUSTOM, newId(), sessionInfo.id, sessionInfo.num, timeProvider.now(), slug, attributes, null)
    )

    fun newRevenue(slug: String, amount: Double, currency: RevenueCurrency, orderId: String?) =
        eventDispatcher.storeEvent(
            Revenue(EventType.REVENUE, newId(), sessionInfo.id, sessionInfo.num, timeProvider.now(), slug, amount, orderId, currency)
        )

    /**
     * Tasks.kt uses this for user attributes and push tokens, each under its own message with its
     * values in extras.
     */
    fun newSystemEvent(message: String, extras: Map<String, String?>?) =
        eventDispatcher.storeEvent(SystemEvent(EventType.SYSTEM, newId(), timeProvider.now(), message, extras))
}
