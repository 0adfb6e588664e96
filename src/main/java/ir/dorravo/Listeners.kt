/*
 * Declares the three listener types of the SDK as fun interfaces, so Kotlin lambdas can implement
 * them. It also declares tasks that, when run, assign a listener to its manager.
 */
package ir.dorravo

import ir.dorravo.runtime.Task

fun interface UserIdListener {
    fun onUserIdReceived(userId: String)
}

fun interface OnAttributionChangeListener {
    fun onAttributionChanged(attributionData: AttributionData)
}

fun interface OnDeeplinkResponseListener {
    fun onDeeplinkResponse(deeplink: String)
}

/**
 * The assignment goes through the manager's setter. For UserIdManager this also reports an already
 * known id at once.
 */
internal class UserIdListenerTask(manager: UserIdManager, listener: UserIdListener?) :
    Task({ manager.listener = listener })

internal class AttributionListenerTask(manager: AttributionManager, listener: OnAttributionChangeListener?) :
    Task({ manager.listener = listener })

internal class DeeplinkTask(manager: DeeplinkManager, listener: OnDeeplinkResponseListener) :
    Task({ manager.listener = listener })
