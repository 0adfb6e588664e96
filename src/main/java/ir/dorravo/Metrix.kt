/*
 * The public static entry point for the SDK. Each call first gets the component from MetrixHolder
 * through getMetrixOrFail. If the component is absent, an error is logged and the call does
 * nothing, or a getter returns a fallback value. Listener, push-token, attribute, event and
 * revenue calls wrap their work in tasks handed to TaskExecutor. Event and revenue tasks also get
 * a Completable from waitForConfigUpdate as the condition for running. Store and default-tracker
 * settings are written straight onto the tracker config, and app secrets go to
 * sdkSignatureManager.
 */
package ir.dorravo

import android.util.Log
import io.reactivex.rxjava3.core.Completable
import ir.dorravo.di.MetrixComponent
import ir.dorravo.internal.MetrixException
import ir.dorravo.messaging.RevenueCurrency
import ir.dorravo.runtime.MetrixHolder
import ir.dorravo.runtime.TaskExecutor
import ir.dorravo.sending.CustomEventTask
import ir.dorravo.sending.PushTokenTask
import ir.dorravo.sending.RevenueTask
import ir.dorravo.sending.UserAttributesTask

object Metrix {
    @JvmStatic
    fun addUserAttributes(userAttributes: Map<String, String?>?) {
        // UserAttributesTask gets the messaging manager and the map exactly as passed, which may
        // be null.
        getMetrixOrFail("Unable to add user attributes")?.apply {
            TaskExecutor.execute(UserAttributesTask(messagingManager(), userAttributes))
        }
    }

    /**
     * Returns the component unchanged, so callers decide what to do with null through ?.; the only
     * side effect is an error log. It logs only when the component is null and description is
     * non-empty, so a null or empty description makes the lookup fail silently.
     */
    private fun getMetrixOrFail(description: String?): MetrixComponent? {
        return MetrixHolder.component.also { metrix ->
           val isMetrixNull = metrix == null
           val isDescriptionValid = !description.isNullOrEmpty()
           if (isMetrixNull && isDescriptionValid) {
               Log.e(
                   "Metrix", description,
                   MetrixException("Unable to obtain the Metrix component. This probably means Metrix initialization has failed.")
               )
           }
        }
    }

    /**
     * Returns the empty string when the component or its session info is missing.
     */
    @JvmStatic
    val sessionId: String
        get() = getMetrixOrFail("Unable to get session id")?.sessionInfo()?.id ?: ""

    /**
     * -1 stands for "no session number" when the component or its session info is missing.
     */
    @JvmStatic
    val sessionNum: Int
        get() = getMetrixOrFail("Unable to get session number")?.sessionInfo()?.num ?: -1

    @JvmStatic
    val userId: String
        get() = getMetrixOrFail("Unable to get user id")?.userIdManager()?.id ?: ""

    /**
     * Sends the event with no custom attributes.
     */
    @JvmStatic
    fun newEvent(slug: String) {
        newEvent(slug, null)
    }

    /**
     * Uses IRR as the currency and, through the four-argument overload, no transaction id.
     */
    @JvmStatic
    fun newRevenue(slug: String, price: Double?) {
        newRevenue(slug, price, RevenueCurrency.IRR)
    }

    @JvmStatic
    fun setAppSecret(secret: Int, infoOne: Long, infoTwo: Long, infoThree: Long, infoFour: Long) {
        getMetrixOrFail("Setting app secret failed")?.apply {
            sdkSignatureManager.get().apply {
                // A zero secret is rejected, but zero is accepted for the four info values.
                // Example: secret 0 with infos 5, 5, 5, 5 throws; secret 1 with infos 0, 0, 0, 0
                // passes.
                val invalidSecret = secret <= 0 ||
                        infoOne < 0 ||
                        infoTwo < 0 ||
                        infoThree < 0 ||
                        infoFour < 0
                if (invalidSecret) {
                    // Unlike a missing component, which only logs, an invalid signature throws to
                    // the caller, and neither the flag nor the signature is changed.
                    throw MetrixException("Invalid SDK signature was provided")
                }
                isSignatureSet = true
                sdkSignature = SDKSignature(secret, infoOne, infoTwo, infoThree, infoFour)
            }
        }
    }

    @JvmStatic
    fun setDefaultTracker(trackerToken: String) {
        getMetrixOrFail("Unable to set default tracker")?.apply {
            // Written directly on the calling thread rather than queued through TaskExecutor.
            trackerConfig().defaultTracker = trackerToken
        }
    }

    @JvmStatic
    fun setOnAttributionChangedListener(listener: OnAttributionChangeListener?) {
        getMetrixOrFail("Setting attribution change listener failed")?.apply {
            TaskExecutor.execute(AttributionListenerTask(attributionManager(), listener))
        }
    }

    @JvmStatic
    fun setOnDeeplinkResponseListener(listener: OnDeeplinkResponseListener) {
        getMetrixOrFail("Setting deeplink response listener failed")?.apply {
            TaskExecutor.execute(DeeplinkTask(deeplinkManager.get(), listener))
        }
    }

    @JvmStatic
    fun setPushToken(token: String?) {
        getMetrixOrFail("Unable to set push token")?.apply {
            // The token goes to PushTokenTask unchanged, including null.
            TaskExecutor.execute(PushTokenTask(messagingManager(), token))
        }
    }

    @JvmStatic
    fun setStore(store: String) {
        getMetrixOrFail("Unable to set store")?.apply {
            trackerConfig().store = store
        }
    }

    @JvmStatic
    fun setUserIdListener(listener: UserIdListener?) {
        getMetrixOrFail("Setting userId listener failed")?.apply {
            TaskExecutor.execute(UserIdListenerTask(userIdManager(), listener))
        }
    }

    @JvmStatic
    fun newEvent(slug: String, customAttrParam: Map<String, String?>?) {
        getMetrixOrFail("Unable to send new event")?.apply {
            messagingManager().apply {
                // This Completable completes once configUpdateRelay has held true, and it is
                // passed to TaskExecutor as the condition for CustomEventTask.
                val conditions: Completable = metrixLifecycle.waitForConfigUpdate()
                TaskExecutor.execute(conditions, task = CustomEventTask(this, customAttrParam, slug))
            }
        }
    }

    @JvmStatic
    fun newRevenue(slug: String, price: Double?, currency: RevenueCurrency) {
        // Sends with no transaction id.
        newRevenue(slug, price, currency, null)
    }

    @JvmStatic
    fun newRevenue(slug: String, price: Double?, transactionId: String?) {
        // Uses IRR as the currency.
        newRevenue(slug, price, RevenueCurrency.IRR, transactionId)
    }

    @JvmStatic
    fun newRevenue(
        slug: String,
        price: Double?,
        currency: RevenueCurrency,
        transactionId: String?
    ) {
        getMetrixOrFail("Unable to send new revenue")?.apply {
            messagingManager().apply {
                val conditions: Completable = metrixLifecycle.waitForConfigUpdate()
                // Uses the same config-update gate as custom events. Inside apply, `this` is the
                // messaging manager handed to RevenueTask.
                TaskExecutor.execute(
                    conditions,
                    task = RevenueTask(
                        this,
                        slug,
                        price!!,
                        currency,
                        transactionId
                    )
                )
            }
        }
    }

    @JvmStatic
    fun setAppSecret(appSecret: String?) {
        getMetrixOrFail("Setting app secret failed")?.apply {
            // In the string form, checking the secret is left to the signature manager.
            sdkSignatureManager.get().setAppSecret(appSecret)
        }
    }
}
