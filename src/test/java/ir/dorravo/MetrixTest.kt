/*
 * Checks the SDK against the local analytics server under Robolectric, where MetrixHolder already
 * holds a started component when a test begins. The server is started once per class and its
 * parcels pile up across tests, so each test looks for a name, id or value of its own. Waiting is
 * done in two ways: eventually() polls the server's records, and drain() waits on the SDK's
 * scheduler thread. Some tests build a second MetrixComponent; restart() installs it before the
 * app's calls and starts it after them, while other tests leave it unstarted to drive its store
 * and lifecycle by hand.
 */
package ir.dorravo

import io.reactivex.rxjava3.core.Completable
import ir.dorravo.di.MetrixComponent
import ir.dorravo.internal.MetrixException
import ir.dorravo.messaging.CustomEvent
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.Revenue
import ir.dorravo.messaging.RevenueCurrency
import ir.dorravo.runtime.MetrixHolder
import ir.dorravo.runtime.SDKConfig
import ir.dorravo.runtime.Schedulers
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import server.AnalyticsServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MetrixTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = AnalyticsServer.start()
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Polls until [find] gives a value. */
    private fun <T : Any> eventually(find: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            find()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * Gives the first matching event of any parcel, so a value already used by an earlier test
     * would match at once.
     */
    private fun received(key: String, value: Any?) = eventually { AnalyticsServer.events().firstOrNull { it[key] == value } }

    private fun parcelWith(key: String, value: Any?) = eventually {
        AnalyticsServer.parcels.firstOrNull { p -> (p["events"] as List<*>).any { (it as Map<*, *>)[key] == value } }
    }

    /** Waits until the SDK's thread has run all that was queued on it. */
    private fun drain() = repeat(2) { Completable.complete().observeOn(Schedulers.cpuThread).blockingAwait() }

    /** A restart in which the app's calls come before the SDK's start. */
    private fun restart(calls: () -> Unit) = MetrixComponent(app).let {
        MetrixHolder.component = it
        calls()
        it.start()
    }

    private fun custom(id: String) = CustomEvent(EventType.CUSTOM, id, "s", 1, 0, "n", null, null)

    private fun revenue(id: String) = Revenue(EventType.REVENUE, id, "s", 1, 0, "r", 1.0, null, RevenueCurrency.IRR)

    @Test
    fun startBuildsTheSdkAndStartsTheSession() {
        val lifecycle = MetrixHolder.component!!.metrixLifecycle
        assertEquals("SESSION_START", received("sessionId", Metrix.sessionId)["type"])
        // After start, all three lifecycle relays hold true.
        assertEquals(listOf(true, true, true), listOf(lifecycle.preInitRelay, lifecycle.referrerRelay, lifecycle.configUpdateRelay).map { it.value })
    }

    @Test
    fun eachStartIsANewSessionCounted() {
        val id = Metrix.sessionId
        val num = Metrix.sessionNum
        // Initializing again gives a new session id and adds one to the session number.
        MetrixHolder.initialize(app)
        assertNotEquals(id, Metrix.sessionId)
        assertEquals(num + 1, Metrix.sessionNum)
    }

    @Test
    fun customEventsReachTheServer() {
        Metrix.newEvent("level_up", mapOf("level" to "3"))
        Metrix.newEvent("opened")
        assertEquals(mapOf("level" to "3"), received("name", "level_up")["attributes"])
        assertEquals("CUSTOM", received("name", "opened")["type"])
    }

    @Test
    fun revenueReachesTheServerInIrrUnlessGiven() {
        Metrix.newRevenue("r1", 1.0)
        Metrix.newRevenue("r2", 2.0, RevenueCurrency.USD)
        Metrix.newRevenue("r3", 3.0, "t3")
        Metrix.newRevenue("r4", 4.0, RevenueCurrency.EUR, "t4")
        // A null amount throws NullPointerException before anything is sent.
        assertThrows(NullPointerException::class.java) { Metrix.newRevenue("r5", null) }
        val sent = (1..4).map { received("slug", "r$it").let { "${it["type"]} ${it["amount"]} ${it["currency"]} ${it["orderId"]}" } }
        // Without a currency the revenue goes as IRR, and without an order id orderId is null.
        assertEquals(listOf("REVENUE 1.0 IRR null", "REVENUE 2.0 USD null", "REVENUE 3.0 IRR t3", "REVENUE 4.0 EUR t4"), sent)
    }

    @Test
    fun userAttributesReachTheServer() {
        Metrix.addUserAttributes(mapOf("team" to "red"))
        assertEquals("SYSTEM", received("extras", mapOf("team" to "red"))["type"])
    }

    @Test
    fun pushTokenReachesTheServer() {
        Metrix.setPushToken("push-1")
        assertEquals("SYSTEM", received("extras", mapOf("token" to "push-1"))["type"])
    }

    @Test
    fun userIdIsTheServersAndTheListenerIsTold() {
        val told = CopyOnWriteArrayList<String>()
        Metrix.setUserIdListener { told.add(it) }
        // The user id stays empty until the server's answer gives one.
        eventually { Metrix.userId.ifEmpty { null } }
        assertEquals(Metrix.userId, parcelWith("sessionId", Metrix.sessionId)["userId"])
        // The listener is expected to be told exactly once, with the server's id.
        eventually { told.takeIf { it == listOf(Metrix.userId) } }
    }

    @Test
    fun appSecretGoesWithWhatIsSentAndABadSignatureIsRejected() {
        Metrix.setAppSecret(1, 2, 3, 4, 5)
        Metrix.setAppSecret("secret")
        // A first value of 0 or a negative last value is rejected, and the signature set just
        // before is kept.
        assertThrows(MetrixException::class.java) { Metrix.setAppSecret(0, 2, 3, 4, 5) }
        assertThrows(MetrixException::class.java) { Metrix.setAppSecret(9, 2, 3, 4, -1) }
        Metrix.newEvent("signed")
        val parcel = parcelWith("name", "signed")
        assertEquals("secret", parcel["appSecret"])
        // The server parses JSON numbers into Double, hence 1.0 to 5.0.
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0, 5.0), (parcel["signature"] as Map<*, *>).values.toList())
    }

    @Test
    fun trackerAndStoreGoWithWhatIsSent() {
        Metrix.setDefaultTracker("t1")
        Metrix.setStore("s1")
        Metrix.newEvent("tracked")
        assertEquals(listOf("t1", "s1"), parcelWith("name", "tracked").let { listOf(it["tracker"], it["store"]) })
    }

    @Test
    fun attributionListenerIsToldTheServersAttribution() {
        val told = CopyOnWriteArrayList<AttributionData>()
        restart {
            Metrix.setDefaultTracker("camp")
            Metrix.setStore("store")
            Metrix.setOnAttributionChangedListener { told.add(it) }
        }
        // The tracker and store set before start come back from the server together with the
        // deeplink built from the tracker.
        eventually { told.takeIf { it == listOf(AttributionData("camp", "store", "hokm://tracker/camp")) } }
    }

    @Test
    fun deeplinkListenerIsToldOnce() {
        val told = CopyOnWriteArrayList<String>()
        restart {
            Metrix.setDefaultTracker("camp")
            Metrix.setOnDeeplinkResponseListener { told.add(it) }
        }
        eventually { told.takeIf { it == listOf("hokm://tracker/camp") } }
        Metrix.newRevenue("after", 1.0)
        received("slug", "after")
        // After another event has been sent and the SDK's thread has drained, the listener must
        // still have been told once only.
        drain()
        assertEquals(listOf("hokm://tracker/camp"), told)
    }

    @Test
    fun storeEventRejectsDuplicatesAndKeepsEachTypesLimit() {
        // Lets the started SDK finish its queued work before a second component shares the same
        // event storage.
        drain()
        // The limit of one custom event is set before any event is stored.
        val unstarted = MetrixComponent(app).apply { metrixConfig.current = SDKConfig(customEventLimit = 1) }
        val store = unstarted.eventStore
        val restored = custom("d").also { store.persistEvent(it) }
        listOf(custom("a"), custom("a"), custom("c"), revenue("b"), revenue("b2")).forEach { unstarted.eventDispatcher.storeEvent(it) }
        // A restored event is stored without being written to prefs again.
        unstarted.eventDispatcher.storeEvent(restored, persist = false)
        // Expected: the second a is ignored as a duplicate (the one "Ignoring" log), c and the
        // restored d exceed the custom limit, b2 is dropped by revenue's own limit, and neither c
        // nor d is left in prefs.
        assertEquals(listOf("a", "b"), store.pendingEvents.map { it.id })
        assertFalse(store.prefs.contains("c") || store.prefs.contains("d"))
        assertEquals(1, ShadowLog.getLogsForTag("EventStore").count { it.msg.startsWith("Ignoring") })
    }

    @Test
    fun nothingIsSentBeforeTheReferrerAndTheConfigUpdate() {
        drain()
        val unstarted = MetrixComponent(app)
        unstarted.eventDispatcher.storeEvent(revenue("gated"))
        unstarted.metrixLifecycle.markReferrerReceived()
        // With the referrer marked but no config update, the event must still be unsent a second
        // later.
        Thread.sleep(1000)
        assertTrue(AnalyticsServer.events().none { it["id"] == "gated" })
        unstarted.metrixLifecycle.markConfigUpdated()
        // Marking the config update alone is what releases the held event.
        received("id", "gated")
    }

    @Test
    fun persistedEventsAreRestoredAfterARestartAndSentOnce() {
        drain()
        // The event is only persisted, not queued, so only the restore done by initialize can send
        // it.
        MetrixHolder.component!!.eventStore.persistEvent(custom("kept"))
        MetrixHolder.initialize(app)
        received("id", "kept")
        drain()
        assertFalse(MetrixHolder.component!!.eventStore.prefs.contains("kept"))
        // Once sent, the event leaves prefs and reaches the server exactly once.
        assertEquals(1, AnalyticsServer.events().count { it["id"] == "kept" })
    }
}
