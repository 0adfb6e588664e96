package com.lk.mkz.adgroups.impl

import com.lk.mkz.adgroups.impl.adapter.StandInLoader
import com.lk.mkz.t.adgroups.LoadParameter
import com.lk.mkz.t.adgroups.ad.Ad
import com.lk.mkz.t.adgroups.ad.AdCallback
import com.lk.mkz.t.adgroups.ad.AdRequest
import com.lk.mkz.t.adgroups.impl.data.AdSourceConfig
import com.lk.mkz.t.adgroups.impl.data.AdSourceConfigList
import com.lk.mkz.t.adgroups.impl.data.AdSourceOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdBiddingProcessorTest {
    /** What the ad's callback was told, then the notices, once there are as many as asked for. */
    fun bid(vararg configs: AdSourceConfig, notices: Int = 0): List<String> {
        // NOTICES is static, so without this the notices of an earlier call would be counted too.
        StandInLoader.NOTICES.clear()
        val told = LinkedBlockingQueue<String>()
        val callback = object : AdCallback {
            override fun onAdLoaded(parameter: LoadParameter) = told.put("loaded ${parameter.placementId}")
            override fun onError(code: Int, message: String) = told.put("$code $message")
        }
        val ad = Ad(1, "banner", "code", callback)
        AdBiddingProcessor().process(AdRequest(RuntimeEnvironment.getApplication(), ad, AdSourceConfigList(configs.asList(), AdSourceOptions())))
        // Only the callback's first answer is kept; after 10 s without one, poll gives null and
        // the list starts with null.
        val first = told.poll(10, TimeUnit.SECONDS)
        val end = System.currentTimeMillis() + 5000
        // Waits at most 5 s; with notices = 0 it returns at once, so notices that come later are
        // not in the result.
        while (StandInLoader.NOTICES.size < notices && System.currentTimeMillis() < end) Thread.sleep(10)
        return listOf(first) + StandInLoader.NOTICES
    }

    fun config(adSourceId: Int, placementId: String, ecpm: String) = AdSourceConfig(adSourceId, "unused", placementId, "code", ecpm)

    @Test
    fun highestBidLoadsAndEachSourceIsTold() = assertEquals(
        listOf("loaded b", "win b 5.0 token-b", "lose c 5.0 token-c 100", "lose a 5.0 token-a 100"),
        bid(config(1, "a", "2.0"), config(2, "b", "5.0"), config(1, "c", "3.0"), notices = 3)
    )

    @Test
    fun biddingErrors() {
        // With no configs the callback gets code -99 and an empty message.
        assertEquals(listOf("-99 "), bid())
        // Both extras make Double.parseDouble throw, so each source answers with an ask error and
        // the callback gets -1; dropLast(1) cuts the placement id a.
        assertEquals("-1 no bid from ", bid(config(1, "a", ""), config(2, "a", "none"))[0].dropLast(1))
        // Source id 9 alone fails with -101 and an empty message, while next to source 2 it does
        // not stop b from loading.
        assertEquals(listOf("-101 "), bid(config(9, "x", "9.0")))
        assertEquals("loaded b", bid(config(9, "x", "9.0"), config(2, "b", "1.0"))[0])
    }
}
