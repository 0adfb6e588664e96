package ir.dorravo

import android.content.Context
import ir.dorravo.courier.NetworkCourier
import ir.dorravo.runtime.PREFERENCES
import ir.dorravo.runtime.Schedulers
import ir.dorravo.runtime.TaskExecutor
import ir.dorravo.sending.EventStore

internal data class SDKSignature(val secretId: Int, val info1: Long, val info2: Long, val info3: Long, val info4: Long)

internal class SDKSignatureManager {
    var isSignatureSet = false
    var sdkSignature: SDKSignature? = null
    var secret: String? = null
        private set

    fun setAppSecret(appSecret: String?) {
        secret = appSecret
    }
}

/** The user id that the server gives this install, kept across starts. */
internal class UserIdManager(context: Context) {
    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    var id: String? = prefs.getString("userId", null)
        private set

    /** Told each new id, and at once the known one. */
    var listener: UserIdListener? = null
        set(value) {
            field = value
            id?.let { value?.onUserIdReceived(it) }
        }

    fun updateUserInfo(userId: String) {
        if (userId == id) return
        id = userId
        prefs.edit().putString("userId", userId).apply()
        listener?.onUserIdReceived(userId)
    }
}

data class AttributionData(val tracker: String?, val store: String?, val deeplink: String?)

/** Asks the server for this user's attribution once it has the user's first events. */
internal class AttributionManager(
    private val networkCourier: NetworkCourier,
    private val userIdManager: UserIdManager,
    eventStore: EventStore
) {
    var listener: OnAttributionChangeListener? = null
    var attribution: AttributionData? = null
        private set

    init {
        TaskExecutor.execute(eventStore.sentRelay.take(1).observeOn(Schedulers.cpuThread)) { fetch() }
    }

    /** The listener is told when the attribution differs from the one held. */
    fun fetch() = networkCourier.request("attribution?userId=${userIdManager.id}", AttributionData::class.java).also {
        if (it != attribution) {
            attribution = it
            listener?.onAttributionChanged(it)
        }
    }
}

/** Hands the attribution's deferred deeplink to the listener, once, when the server has the first events. */
internal class DeeplinkManager(eventStore: EventStore, attributionManager: AttributionManager) {
    var listener: OnDeeplinkResponseListener? = null

    init {
        TaskExecutor.execute(eventStore.sentRelay.take(1).observeOn(Schedulers.cpuThread)) {
            (attributionManager.attribution ?: attributionManager.fetch()).deeplink?.let { listener?.onDeeplinkResponse(it) }
        }
    }
}
