/*
 * Defines the five event records the SDK stores and sends. Each carries its EventType, a unique id
 * and a time, and all except SystemEvent also carry the session's id and number.
 */
package ir.dorravo.messaging

import ir.dorravo.sending.Event

// A parcel event is sent with the fields of the event that it is made from, in their order.
internal typealias SessionStartParcelEvent = SessionStartEvent
internal typealias SessionStopParcelEvent = SessionStopEvent
internal typealias CustomParcelEvent = CustomEvent
internal typealias ParcelRevenue = Revenue
internal typealias SystemParcelEvent = SystemEvent

internal data class SessionStartEvent(
    override val type: EventType, override val id: String, val sessionId: String, val sessionNum: Int, val time: Long
) : Event

/**
 * Has the fields of SessionStartEvent, plus a list of event ids and a duration.
 */
internal data class SessionStopEvent(
    override val type: EventType, override val id: String, val sessionId: String, val sessionNum: Int, val time: Long,
    val eventIds: List<String>, val duration: Long
) : Event

/**
 * Attribute values may be null. MessagingManager.newEvent passes null metrics.
 */
internal data class CustomEvent(
    override val type: EventType, override val id: String, val sessionId: String, val sessionNum: Int, val time: Long,
    val name: String, val attributes: Map<String, String?>?, val metrics: Map<String, Double>?
) : Event

/**
 * The currency is carried separately from amount, and orderId may be null.
 */
internal data class Revenue(
    override val type: EventType, override val id: String, val sessionId: String, val sessionNum: Int, val time: Long,
    val slug: String, val amount: Double, val orderId: String?, val currency: RevenueCurrency
) : Event

/**
 * Has no session id or number; it carries only its time, a message and optional extras.
 */
internal data class SystemEvent(
    override val type: EventType, override val id: String, val time: Long, val message: String, val extras: Map<String, String?>?
) : Event
