/*
 * Turns pending events into one posted body. ParcelStamper wraps the events with the install's
 * user id, secret, signature, tracker and store. The Moshi adapters serialize the parcel, writing
 * each event as its own class. The filters pick dispatcher send signals by path. SendPendingTask
 * posts every pending event and then drops the ones it sent.
 */
package ir.dorravo.sending

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import io.reactivex.rxjava3.functions.Predicate
import ir.dorravo.SDKSignature
import ir.dorravo.SDKSignatureManager
import ir.dorravo.UserIdManager
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.SendPriority
import ir.dorravo.network.ResponseModel
import ir.dorravo.runtime.MoshiHolder
import ir.dorravo.runtime.Task
import ir.dorravo.runtime.TrackerConfig
import javax.inject.Provider

/** What is posted: this install's stamp and the events, each written as its own class. */
internal data class Parcel(
    val userId: String?, val appSecret: String?, val signature: SDKSignature?, val tracker: String?, val store: String?,
    val events: List<Any>
)

internal class ParcelStamper(
    private val signatureManager: Provider<SDKSignatureManager>,
    private val trackerConfig: TrackerConfig,
    private val userIdManager: UserIdManager
) {
    /**
     * Calls Provider.get on every stamp, so a lazily built signature manager is created by the
     * first send.
     */
    fun stamp(events: List<ParcelEvent>) = signatureManager.get().run {
        // The signature is sent only when isSignatureSet is true; otherwise the field is null even
        // if a signature is stored.
        Parcel(
            userIdManager.id, secret, sdkSignature.takeIf { isSignatureSet },
            trackerConfig.defaultTracker, trackerConfig.store, events
        )
    }
}

internal class ParcelJsonAdapterFactory(private val moshi: MoshiHolder) : () -> JsonAdapter<Parcel> {
    override fun invoke(): JsonAdapter<Parcel> = moshi.moshi.adapter(Parcel::class.java)
}

/** Writes an event as its own class, and reads it back as the class of its type. */
internal class EventJsonAdapterFactory(private val moshi: MoshiHolder) : () -> JsonAdapter<Event> {
    override fun invoke(): JsonAdapter<Event> = object : JsonAdapter<Event>() {
        // Writes with the adapter of the type's class, so the fields of the concrete event class
        // are written, not only id and type.
        override fun toJson(writer: JsonWriter, value: Event?) = adapter(value!!.type).toJson(writer, value)

        override fun fromJson(reader: JsonReader): Event? =
            adapter(EventType.valueOf((reader.peekJson().readJsonValue() as Map<*, *>)["type"] as String)).fromJson(reader)

        private fun adapter(type: EventType) = moshi.moshi.adapter<Event>(type.eventClass)
    }
}

internal open class PrioritySignalFilter(private val priority: SendPriority) : Predicate<EventDispatcher.SendSignal> {
    /**
     * A signal passes only if its priority equals the given one, so each of the three filters
     * matches exactly one path.
     */
    override fun test(signal: EventDispatcher.SendSignal) = signal.sendPriority == priority
}

internal object ImmediateSignalFilter : PrioritySignalFilter(SendPriority.IMMEDIATE)
internal object DebounceSignalFilter : PrioritySignalFilter(SendPriority.DEBOUNCE)
internal object BufferSignalFilter : PrioritySignalFilter(SendPriority.BUFFER)

/** Sends every pending event in one parcel; once the server has them they leave the store. */
internal class SendPendingTask(dispatcher: EventDispatcher) : Task({
    dispatcher.run {
        // A snapshot, so events stored while the request runs are neither sent nor removed by this
        // run.
        val events = eventStore.pendingEvents.toList()
        if (events.isNotEmpty()) {
            val parcels = toParcels(events)
            val body = parcelJsonAdapter.value.toJson(parcelStamper.stamp(parcels))
            // If the request throws, the removal below is skipped and the events stay pending for
            // a later send.
            onParcelsSent(parcels, networkCourier.request("events", ResponseModel::class.java, body))
            // Removes only the events in the snapshot, from both memory and disk.
            eventStore.removeEvents(events)
        }
    }
})
