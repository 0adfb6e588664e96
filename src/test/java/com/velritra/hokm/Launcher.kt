/*
 * Runs, in order, the calls an app makes on the SDK, prints what its listeners and an ad bid
 * report, and then prints every parcel the analytics server received; nothing is asserted. The
 * server is started before the test; the bid between sources 1 and 2 reuses
 * AdBiddingProcessorTest's helper, and a 2 s pause lets sending go on before the session state and
 * parcels are printed.
 */
package com.velritra.hokm

import com.lk.mkz.adgroups.impl.AdBiddingProcessorTest
import ir.dorravo.Metrix
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.AnalyticsServer

/** The README's start command; not part of the suite. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = AnalyticsServer.start()
    }

    @Test
    fun run() {
        // Robolectric has created the app, which started the SDK; the app's own calls follow.
        Metrix.setUserIdListener { println("user id listener told: $it") }
        Metrix.setOnAttributionChangedListener { println("attribution listener told: $it") }
        Metrix.setOnDeeplinkResponseListener { println("deeplink listener told: $it") }
        Metrix.setDefaultTracker("spring-campaign")
        Metrix.setStore("market")
        Metrix.setAppSecret(1, 11, 22, 33, 44)
        Metrix.setAppSecret("app-secret")
        Metrix.addUserAttributes(mapOf("team" to "red"))
        Metrix.setPushToken("push-token")
        Metrix.newEvent("game_won", mapOf("mode" to "hokm"))
        Metrix.newRevenue("coins", 5000.0, "order-1")
        // notices = 2 waits for both the winner's and the loser's notice.
        val ads = AdBiddingProcessorTest().run { bid(config(1, "source1", "2.5"), config(2, "source2", "4.0"), notices = 2) }
        println("bid between ad sources 1 and 2: ad callback and sources told $ads")
        Thread.sleep(2000)
        println("session ${Metrix.sessionId} number ${Metrix.sessionNum}, user id ${Metrix.userId}")
        AnalyticsServer.parcels.forEach { println("server received: $it") }
    }
}
