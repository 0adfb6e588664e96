/*
 * Wraps each public tracking call in a Task that builds the matching event through
 * MessagingManager when run. User attributes and push tokens both become system events, each under
 * its own message.
 */
package ir.dorravo.sending

import ir.dorravo.messaging.MessagingManager
import ir.dorravo.messaging.RevenueCurrency
import ir.dorravo.runtime.Task

internal class CustomEventTask(messaging: MessagingManager, attributes: Map<String, String?>?, slug: String) :
    Task({ messaging.newEvent(slug, attributes) })

internal class RevenueTask(
    messaging: MessagingManager, slug: String, amount: Double, currency: RevenueCurrency, orderId: String?
) : Task({ messaging.newRevenue(slug, amount, currency, orderId) })

internal class UserAttributesTask(messaging: MessagingManager, attributes: Map<String, String?>?) :
    Task({ messaging.newSystemEvent("userAttributes", attributes) })

/**
 * The token goes into extras under the key token and may be null.
 */
internal class PushTokenTask(messaging: MessagingManager, token: String?) :
    Task({ messaging.newSystemEvent("pushToken", mapOf("token" to token)) })
