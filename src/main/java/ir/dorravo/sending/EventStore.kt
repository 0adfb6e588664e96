/*
 * Keeps the pending events and persists each one as JSON in its own SharedPreferences file, keyed
 * by event id, so they survive a restart. RestoreEventsCallable reads every stored value back
 * through the adapter that picks a class by type. RestoreSuccessHandler then feeds those events to
 * the dispatcher without writing them again. DiscardEventAction drops one event from both memory
 * and disk. The collections are plain mutable ones, so they belong on the single SDK thread.
 */
package ir.dorravo.sending

import android.content.Context
import com.jakewharton.rxrelay3.PublishRelay
import ir.dorravo.messaging.EventType
import ir.dorravo.runtime.MetrixConfig
import ir.dorravo.runtime.MoshiHolder
import ir.dorravo.runtime.PREFERENCES
import ir.dorravo.runtime.Task
import ir.dorravo.utils.log.MetrixLogger
import java.util.concurrent.Callable

internal interface ParcelEvent {
    val id: String
    val type: EventType
}

internal interface Event : ParcelEvent {
    /**
     * Looked up from the type on every read, so the EventType table alone decides an event's send
     * path.
     */
    val sendPriority get() = type.sendPriority
}

internal sealed class StoredEventSignal {
    /** An event that the server has received. */
    class DeeplinkResponder(val id: String) : StoredEventSignal()
}

/** The pending events, in memory and, until the server has them, in SharedPreferences under their ids. */
internal class EventStore(context: Context, val metrixConfig: MetrixConfig, moshi: MoshiHolder) {
    val prefs = context.getSharedPreferences("$PREFERENCES.events", Context.MODE_PRIVATE)
    val eventAdapter = EventJsonAdapterFactory(moshi)()
    val pendingEvents = mutableListOf<Event>()
    val pendingIds = mutableSetOf<String>()
    val pendingCounts = mutableMapOf<EventType, Int>()
    val sentIds = mutableSetOf<String>()
    /**
     * The managers subscribe with take(1), so only the first signal after they subscribe reaches
     * them.
     */
    val sentRelay: PublishRelay<StoredEventSignal> = PublishRelay.create()

    fun persistEvent(event: Event) = prefs.edit().putString(event.id, eventAdapter.toJson(event)).apply()

    fun incrementCount(type: EventType) {
        // A type with no count yet starts from 0, so its first call stores 1.
        pendingCounts[type] = pendingCounts.getOrElse(type) { 0 } + 1
    }

    fun removeEvents(events: List<Event>) {
        // Matches by equals, so another data-class event with identical fields is removed too.
        pendingEvents.removeAll(events)
        // Removes every id through one editor and saves the result with a single asynchronous
        // apply.
        prefs.edit().apply { events.forEach { remove(it.id) } }.apply()
    }
}

internal class DiscardEventAction(eventStore: EventStore, event: Event) : Task({ eventStore.removeEvents(listOf(event)) })

internal class RestoreEventsCallable(private val eventStore: EventStore) : Callable<List<Event>> {
    // Casts every value in the file to a string, which holds because persistEvent writes only JSON
    // strings. A JSON null fails the whole restore through the assertion.
    override fun call() = eventStore.prefs.all.values.map { eventStore.eventAdapter.fromJson(it as String)!! }
}

internal class RestoreSuccessHandler(private val dispatcher: EventDispatcher) : (List<Event>) -> Unit {
    /**
     * persist is false because each event is already in the file it was read from.
     */
    override fun invoke(events: List<Event>) = events.forEach { dispatcher.storeEvent(it, persist = false) }
}

internal object RestoreErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = MetrixLogger.warn("EventStore", "Restoring events failed", "Error" to error)
}
