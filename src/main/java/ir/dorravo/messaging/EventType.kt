package ir.dorravo.messaging

import ir.dorravo.sending.Event

/** Each type with the class that its events are stored as, and the send path that they take. */
internal enum class EventType(val eventClass: Class<out Event>, val sendPriority: SendPriority) {
    SESSION_START(SessionStartEvent::class.java, SendPriority.IMMEDIATE),
    SESSION_STOP(SessionStopEvent::class.java, SendPriority.IMMEDIATE),
    CUSTOM(CustomEvent::class.java, SendPriority.DEBOUNCE),
    REVENUE(Revenue::class.java, SendPriority.IMMEDIATE),
    SYSTEM(SystemEvent::class.java, SendPriority.DEBOUNCE)
}

internal enum class SendPriority { IMMEDIATE, DEBOUNCE, BUFFER }

enum class RevenueCurrency { IRR, USD, EUR }
