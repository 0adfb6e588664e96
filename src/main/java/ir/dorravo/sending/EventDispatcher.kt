/*
 * Queues events in EventStore under a cap for each event type, then emits a SendSignal for each
 * accepted event. Three subscriptions split these signals by filter into immediate, debounced and
 * buffered paths. All three paths call sendWhenReady, which holds a SendPendingTask until the
 * referrer has been received and the config has been updated. At construction, once pre-init
 * completes, persisted events are read back and passed to RestoreSuccessHandler. After a
 * successful upload, onParcelsSent records the server's user id and time and moves the events from
 * pending to sent, while toParcels builds the upload form of each event.
 */
package ir.dorravo.sending

import android.content.Context
import com.jakewharton.rxrelay3.PublishRelay
import com.jakewharton.rxrelay3.Relay
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.kotlin.subscribeBy
import ir.dorravo.UserIdManager
import ir.dorravo.courier.NetworkCourier
import ir.dorravo.messaging.CustomEvent
import ir.dorravo.messaging.CustomParcelEvent
import ir.dorravo.messaging.EventType.CUSTOM
import ir.dorravo.messaging.EventType.REVENUE
import ir.dorravo.messaging.EventType.SESSION_START
import ir.dorravo.messaging.EventType.SESSION_STOP
import ir.dorravo.messaging.EventType.SYSTEM
import ir.dorravo.messaging.ParcelRevenue
import ir.dorravo.messaging.Revenue
import ir.dorravo.messaging.SendPriority
import ir.dorravo.messaging.SessionStartEvent
import ir.dorravo.messaging.SessionStartParcelEvent
import ir.dorravo.messaging.SessionStopEvent
import ir.dorravo.messaging.SessionStopParcelEvent
import ir.dorravo.messaging.SystemEvent
import ir.dorravo.messaging.SystemParcelEvent
import ir.dorravo.network.ResponseModel
import ir.dorravo.runtime.MetrixConfig
import ir.dorravo.runtime.MetrixLifecycle
import ir.dorravo.runtime.MoshiHolder
import ir.dorravo.runtime.Schedulers
import ir.dorravo.runtime.TaskExecutor
import ir.dorravo.runtime.TimeProvider
import ir.dorravo.utils.TimeDuration
import ir.dorravo.utils.log.MetrixLogger
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Manages stamping and dispatching events.
 */
internal class EventDispatcher @Inject constructor(
    val eventStore: EventStore,
    val parcelStamper: ParcelStamper,
    val metrixConfig: MetrixConfig,
    val networkCourier: NetworkCourier,
    val userInfoHolder: UserIdManager,
    val timeProvider: TimeProvider,
    val context: Context,
    val metrixLifecycle: MetrixLifecycle,
    moshi: MoshiHolder
) {

    // Lazy jsonAdapter: it should only initialize when it's used
    val parcelJsonAdapter = lazy(ParcelJsonAdapterFactory(moshi))
    val eventJsonAdapter = lazy(EventJsonAdapterFactory(moshi))
    private val signalRelay: Relay<SendSignal> = PublishRelay.create()

    /**
     * The signal subscriptions are set up in the constructor because a PublishRelay does not
     * replay signals to subscribers that arrive later.
     */
    init {
        observeSignals()
        TaskExecutor.execute(
            metrixLifecycle.waitForPreInit()
        ) {
            // Reads stored events on the cpu thread. An error goes to RestoreErrorHandler, and a
            // non-null result goes to RestoreSuccessHandler with this dispatcher. A null result
            // from the callable completes the Maybe empty, so neither handler runs.
            Maybe.fromCallable(RestoreEventsCallable(eventStore))
                .subscribeOn(Schedulers.cpuThread)
                .subscribeBy(
                    onError = RestoreErrorHandler,
                    onSuccess = RestoreSuccessHandler(this)
                )
        }
    }

    private fun observeSignals() {
        TaskExecutor.execute(
            signalRelay.filter(ImmediateSignalFilter)
                .observeOn(Schedulers.cpuThread)
        ) { sendWhenReady() }

        // Debounce collapses a burst into one send. Example: with signalDebounce 500 ms and
        // signals at 0, 100 and 200 ms, one send fires at about 700 ms.
        TaskExecutor.execute(
            signalRelay.filter(DebounceSignalFilter)
                .debounce(
                    metrixConfig.config().signalDebounce.value(), TimeUnit.MILLISECONDS,
                    Schedulers.debounceThread
                )
                .observeOn(Schedulers.cpuThread)
        ) { sendWhenReady() }

        // Emits only when signalBufferSize signals have gathered. Example: with size 10, the tenth
        // signal on this path triggers a send and the first nine do not.
        TaskExecutor.execute(
            signalRelay.filter(BufferSignalFilter)
                .buffer(metrixConfig.config().signalBufferSize)
                .observeOn(Schedulers.cpuThread)
        ) { sendWhenReady() }
    }

    /**
     * Chains the two gates: first a true on referrerRelay, then waitForConfigUpdate. Each call
     * builds a new SendPendingTask with its own gate.
     */
    private fun sendWhenReady() {
        TaskExecutor.execute(
            metrixLifecycle.referrerRelay.filter { it }
                .take(1)
                .ignoreElements()
                .observeOn(Schedulers.cpuThread)
                .andThen(metrixLifecycle.waitForConfigUpdate()),
            task = SendPendingTask(this)
        )
    }

    /**
     * Callers pass persist = false to add an event to the pending structures without calling
     * eventStore.persistEvent.
     */
    fun storeEvent(event: Event, persist: Boolean = true) {
        val publishNeeded: Boolean = when {
            // The first check rejects a duplicate id even when its type is under the cap, so an
            // event is never counted twice.
            eventStore.pendingIds.contains(event.id) -> {
                MetrixLogger.warn(
                    "EventStore",
                    "Attempted to store event with duplicate id",
                    "Event" to eventStore.eventAdapter.toJson(event)
                )
                false
            }

            // A type with no count yet is treated as 0. REVENUE is checked against
            // customEventLimit but counted apart from CUSTOM. Example: with a limit of 3 and 3
            // CUSTOM events pending, a fourth CUSTOM event is refused, while a REVENUE event can
            // still be accepted.
            eventStore.pendingCounts.getOrElse(event.type) { 0 } < when (event.type) {
                SESSION_START -> eventStore.metrixConfig.config().sessionStartLimit
                SESSION_STOP -> eventStore.metrixConfig.config().sessionStopLimit
                CUSTOM -> eventStore.metrixConfig.config().customEventLimit
                REVENUE -> eventStore.metrixConfig.config().customEventLimit
                SYSTEM -> eventStore.metrixConfig.config().systemEventLimit
            } -> {
                eventStore.pendingEvents.add(event)
                eventStore.pendingIds.add(event.id)
                if (persist) {
                    eventStore.persistEvent(event)
                }
                eventStore.incrementCount(event.type)
                true
            }

            else -> {
                // A refused event is added to no pending structure. The log entry is throttled
                // under the key event_type_limit with a 500 ms window and carries a
                // DiscardEventAction for this store and event.
                val entry = MetrixLogger.newEntry()
                    .message(
                        "Ignoring event with type ${event.type}, too many events of this type are already pending"
                    )
                    .tags("EventStore")
                    .param("Pending Count", eventStore.pendingCounts[event.type])
                    .throttle(
                        "event_type_limit",
                        TimeDuration(500, TimeUnit.MILLISECONDS),
                        DiscardEventAction(eventStore, event)
                    )
                MetrixLogger.log(entry)
                false
            }
        }

        // Only accepted events raise a signal. The event's send priority is what the three filters
        // in observeSignals test.
        if (publishNeeded) {
            signalRelay.accept(SendSignal(event.sendPriority))
        }
    }

    fun onParcelsSent(events: List<ParcelEvent>, model: ResponseModel) {
        MetrixLogger.info(
            "Event", "Parcel successfully sent",
            "Event Count" to events.size
        )
        // The user id and server timestamp from the response are applied before the sent events
        // are recorded.
        userInfoHolder.updateUserInfo(model.userId)
        timeProvider.updateServerTime(model.timestamp)
        events.map { Pair(it.id, it.type) }.forEach { (storedEventId, storedEventType) ->
            eventStore.run {
                sentIds.add(storedEventId)
                pendingIds.remove(storedEventId)
                // Announces each sent id on sentRelay as a DeeplinkResponder signal.
                sentRelay.accept(StoredEventSignal.DeeplinkResponder(storedEventId))
                // The default of 1 turns a missing count into 0 instead of -1. Example: no entry
                // gives 1 - 1 = 0, and a count of 3 becomes 2.
                pendingCounts[storedEventType] = (pendingCounts[storedEventType] ?: 1) - 1
            }
        }
    }

    /**
     * Carries only the priority; the event itself stays in EventStore.
     */
    class SendSignal(val sendPriority: SendPriority)

    /**
     * Each event is cast to the class that matches its type, so a type that disagrees with the
     * class throws ClassCastException. SYSTEM parcels carry no session id or number, and
     * SESSION_STOP parcels add the event ids and duration.
     */
    fun toParcels(events: List<Event>): List<ParcelEvent> = events
        .map {
            when (it.type) {
                SESSION_START -> (it as SessionStartEvent)
                    .let { e ->
                        SessionStartParcelEvent(
                            e.type, e.id,
                            e.sessionId, e.sessionNum, e.time
                        )
                    }
                SESSION_STOP -> (it as SessionStopEvent)
                    .let { e ->
                        SessionStopParcelEvent(
                            e.type, e.id,
                            e.sessionId, e.sessionNum, e.time, e.eventIds, e.duration
                        )
                    }
                CUSTOM -> (it as CustomEvent)
                    .let { e ->
                        CustomParcelEvent(
                            e.type, e.id,
                            e.sessionId, e.sessionNum, e.time,
                            e.name, e.attributes,
                            e.metrics
                        )
                    }
                REVENUE -> (it as Revenue)
                    .let { e ->
                        ParcelRevenue(
                            e.type, e.id,
                            e.sessionId, e.sessionNum, e.time, e.slug, e.amount, e.orderId, e.currency
                        )
                    }
                SYSTEM -> (it as SystemEvent)
                    .let { e ->
                        SystemParcelEvent(
                            e.type, e.id,
                            e.time, e.message, e.extras
                        )
                    }
            }
        }
}
