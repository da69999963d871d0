/*
 * Drives each public analytics call, either through DTDAnalytics or through DTDAnalyticsUnreal,
 * whose string and integer arguments it converts, and then reads back what the in-process backend
 * stored. Every test starts the SDK through SdkTestSupport.start, makes a call, and asks
 * SdkTestSupport.sent for the events of one event code, comparing their JSON fields with the
 * arguments. Getter calls go through SdkTestSupport.answer, which returns the value the SDK hands
 * its callback. The timer tests invoke the tick handlers held by Core.servicesFactory directly, so
 * they rely on start having built that factory first.
 */
package com.eltenix.analytics

import com.eltenix.analytics.SdkTestSupport.answer
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.unrealwrapper.DTDAnalyticsUnreal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

/**
 * Each analytics call, through DTDAnalytics or the Unreal wrapper (where it converts arguments),
 * with the SDK started against the in-process backend: the event and data the backend received.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsCallsTest {
    private val server get() = SdkTestSupport.server
    /**
     * The factory is read on each use and only exists once start has run; the !! fails the test
     * otherwise.
     */
    private val factory get() = Core.servicesFactory!!

    @Before
    fun start() = SdkTestSupport.start()

    /**
     * Takes the newest event of the given code from SdkTestSupport.sent, so earlier events of the
     * same code, such as those sent during start, do not disturb the check.
     */
    private fun last(code: String) = SdkTestSupport.sent(code).last()

    @Test
    fun customEvent() {
        // The wrapper takes the parameters as a JSON string; the expected map shows that numbers,
        // strings and booleans keep their JSON types, so stars stays the integer 3.
        DTDAnalyticsUnreal.customEvent("quest_done", """{"stars":3,"hero":"elf","hard":true}""")
        val event = last("ce")
        assertEquals("quest_done", event.getString("name"))
        assertEquals(mapOf("stars" to 3, "hero" to "elf", "hard" to true), event.getJSONObject("parameters").toMap())
    }

    @Test
    fun levelUp() {
        DTDAnalyticsUnreal.levelUp(20, """{"gold":100}""")
        val event = last("lu")
        assertEquals(listOf(20, mapOf("gold" to 100)), listOf(event.getInt("level"), event.getJSONObject("balance").toMap()))
    }

    @Test
    fun setAndGetCurrentLevel() {
        // The level set here must both come back from the getter and be stamped on later events,
        // here as the custom event's level field.
        DTDAnalytics.setCurrentLevel(7)
        assertEquals(7, answer(DTDAnalytics::getCurrentLevel))
        DTDAnalytics.customEvent("at_level", DTDCustomEventParameters(emptyMap()))
        assertEquals(7, last("ce").getInt("level"))
    }

    @Test
    fun currencyAccrualSentByTheAccrualTimer() {
        // The last argument picks the accrual kind: 0 lands under earned and 1 under bought, each
        // keyed by source and then currency, as the two assertions show.
        DTDAnalyticsUnreal.currencyAccrual("gold", 5, "quest", 0)
        DTDAnalyticsUnreal.currencyAccrual("gems", 2, "shop", 1)
        // The accruals are collected and go out on the accrual timer's tick, which the test fires
        // by hand; both calls then arrive together in one ca event.
        factory.timerService.onCurrencyAccrualTick!!()
        val event = last("ca")
        assertEquals(mapOf("quest" to mapOf("gold" to 5)), event.getJSONObject("earned").toMap())
        assertEquals(mapOf("shop" to mapOf("gems" to 2)), event.getJSONObject("bought").toMap())
    }

    @Test
    fun currentBalance() {
        DTDAnalyticsUnreal.currentBalance("""{"gold":7,"gems":1}""")
        assertEquals(mapOf("gold" to 7, "gems" to 1), last("cb").getJSONObject("balance").toMap())
    }

    @Test
    fun virtualCurrencyPayment() {
        DTDAnalyticsUnreal.virtualCurrencyPayment("sword", "weapon", 10, """{"gold":3}""")
        val event = last("vp")
        assertEquals(listOf("sword", "weapon", 10, mapOf("gold" to 3)),
            listOf(event.get("purchaseId"), event.get("purchaseType"), event.get("purchaseAmount"), event.getJSONObject("purchasePrice").toMap()))
    }

    @Test
    fun realCurrencyPayment() {
        // The receipt JSON supplies orderId and productId; the rp event must carry them together
        // with the price and currency given as arguments.
        DTDAnalytics.realCurrencyPayment("gem_pack", 1.99, "USD", """{"orderId":"GPA.1","productId":"gem_pack"}""")
        val event = last("rp")
        assertEquals(listOf("GPA.1", "gem_pack", 1.99, "USD"), listOf(event.get("orderId"), event.get("productId"), event.get("price"), event.get("currencyCode")))
    }

    @Test
    fun subscriptionPayment() {
        DTDAnalytics.subscriptionPayment("vip_month", 4.99, "EUR", "order-sub-1")
        val event = last("sbs")
        assertEquals(listOf("order-sub-1", "vip_month", 4.99, "EUR"), listOf(event.get("orderId"), event.get("productId"), event.get("price"), event.get("currencyCode")))
    }

    @Test
    fun subscriptionHistoryAndRestoreRequired() {
        // Before any history is reported the SDK asks for it; after subscriptionHistory the same
        // getter must answer false.
        assertEquals(true, answer(DTDAnalytics::isRestoreTransactionHistoryRequired))
        // Each list entry is one purchase as JSON; it reaches the sbsr event as a transaction
        // whose productId becomes productID and whose orderId is the first entry of
        // transactionIds.
        DTDAnalyticsUnreal.subscriptionHistory(arrayListOf("""{"productId":"vip_month","orderId":"GPA.2","purchaseToken":"t"}"""))
        val transaction = last("sbsr").getJSONArray("transactions").getJSONObject(0)
        assertEquals(listOf("vip_month", "GPA.2"), listOf(transaction.get("productID"), transaction.getJSONArray("transactionIds").get(0)))
        assertEquals(false, answer(DTDAnalytics::isRestoreTransactionHistoryRequired))
    }

    @Test
    fun progressionStartAndFinish() {
        // The start call records difficulty 2 and source map; the finish call with the same name
        // yields a single pe event that merges both, with duration 30 as given.
        DTDAnalyticsUnreal.startProgressionEvent("dungeon", "map", 2)
        DTDAnalyticsUnreal.finishProgressionEvent("dungeon", true, 30, """{"gold":1}""", """{"xp":9}""")
        val event = last("pe")
        assertEquals(listOf("dungeon", true, 30, 2, "map", mapOf("gold" to 1), mapOf("xp" to 9)),
            listOf(event.get("name"), event.get("successfulCompletion"), event.get("duration"), event.get("difficulty"), event.get("source"),
                event.getJSONObject("spent").toMap(), event.getJSONObject("earned").toMap()))
    }

    @Test
    fun tutorial() {
        DTDAnalytics.tutorial(3)
        assertEquals(3, last("tr").getInt("step"))
    }

    @Test
    fun socialNetworkConnect() {
        DTDAnalytics.socialNetworkConnect(DTDSocialNetwork("facebook"))
        assertEquals("facebook", last("sc").getString("name"))
    }

    @Test
    fun socialNetworkPost() {
        DTDAnalytics.socialNetworkPost(DTDSocialNetwork("twitter"), "level_won")
        val event = last("sp")
        assertEquals(listOf("twitter", "level_won"), listOf(event.get("name"), event.get("reason")))
    }

    @Test
    fun adImpression() {
        DTDAnalytics.adImpression("admob", 0.25, "main_menu", "banner_1")
        val event = last("adrv")
        assertEquals(listOf("admob", 0.25, "main_menu", "banner_1"),
            listOf(event.get("ad_network"), event.get("revenue"), event.get("placement"), event.get("ad_unit")))
    }

    @Test
    fun referrerGivenByTheApp() {
        // Keys arrive capitalized and come out lowercase; the Other key is passed but not checked
        // here.
        DTDAnalyticsUnreal.referrer("""{"Source":"google","Campaign":"spring","Other":"x"}""")
        val event = last("rf")
        assertEquals(listOf("google", "spring"), listOf(event.get("source"), event.get("campaign")))
    }

    @Test
    fun setReplaceAndGetUserId() {
        DTDAnalytics.setUserId("alice")
        assertEquals("alice", answer(DTDAnalytics::getUserId))
        DTDAnalytics.customEvent("as_alice", DTDCustomEventParameters(emptyMap()))
        // The result of sent is ignored; the call is there so that the report checked next is the
        // one carrying this custom event.
        SdkTestSupport.sent("ce")
        assertEquals("alice", server.reports.last().userId)

        DTDAnalytics.replaceUserId("alice", "bob")
        assertEquals("bob", answer(DTDAnalytics::getUserId))
        DTDAnalytics.customEvent("as_bob", DTDCustomEventParameters(emptyMap()))
        SdkTestSupport.sent("ce")
        assertEquals("bob", server.reports.last().userId)
    }

    @Test
    fun getDeviceId() {
        // The device id the getter returns must match the one the SDK put on its reports.
        assertEquals(server.reports.last().deviceId, answer(DTDAnalytics::getDeviceId))
    }

    @Test
    fun getSdkVersion() {
        // The version reported in the first package of the last report is the answer getSDKVersion
        // must give.
        val sent = server.reports.last().json.getJSONArray("packages").getJSONObject(0).getString("sdkVersion")
        assertEquals(sent, answer(DTDAnalytics::getSDKVersion))
    }

    @Test
    fun getObfuscatedAccountId() {
        // The account id is expected to derive from the user id, or from the device id when the
        // user id is empty.
        val account = answer(DTDAnalytics::getUserId)!!.ifEmpty { server.reports.last().deviceId }
        // Lowercase hex of the SHA-256 digest, two digits per byte, so the 32 digest bytes give 64
        // characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(account.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, answer(DTDAnalytics::getObfuscatedAccountId))
    }

    @Test
    fun setAndGetTrackingAvailability() {
        DTDAnalytics.setTrackingAvailability(false)
        assertEquals(false, answer(DTDAnalytics::getTrackingAvailability))
        // Each change of tracking availability is reported as a ts event carrying the new
        // trackingAllowed value, the change to false included.
        assertEquals(false, last("ts").getBoolean("trackingAllowed"))
        DTDAnalytics.setTrackingAvailability(true)
        assertEquals(true, answer(DTDAnalytics::getTrackingAvailability))
        assertEquals(true, last("ts").getBoolean("trackingAllowed"))
    }

    @Test
    fun sendBufferedEventsNow() {
        DTDAnalytics.customEvent("buffered", DTDCustomEventParameters(emptyMap()))
        // After draining, the custom event must still be held back, which shows that customEvent
        // alone does not send it.
        SdkTestSupport.drain()
        assertTrue(server.events("ce").none { it.getString("name") == "buffered" })
        // sendBufferedEvents through the wrapper releases the held event, so the next drain
        // delivers it.
        DTDAnalyticsUnreal.sendBufferedEvents()
        SdkTestSupport.drain()
        assertEquals("buffered", server.events("ce").last().getString("name"))
    }

    @Test
    fun aliveTimerSendsAliveEvent() {
        // Firing the alive tick must send an al event stamped with the session id the activity
        // service holds.
        factory.timerService.onAliveTick!!()
        SdkTestSupport.drain()
        assertEquals(factory.activityService.sessionId, server.events("al").last().getLong("sessionId"))
    }

    @Test
    fun requestTimerSendsBufferedEvents() {
        DTDAnalytics.customEvent("on_request_tick", DTDCustomEventParameters(emptyMap()))
        SdkTestSupport.drain()
        // The request timer's tick sends what is buffered, just as sendBufferedEvents does.
        factory.timerService.onRequestTick!!()
        SdkTestSupport.drain()
        assertEquals("on_request_tick", server.events("ce").last().getString("name"))
    }

    /**
     * Converts recursively only for nested objects; arrays stay JSONArray, so only flat or
     * object-nested data is compared through this map.
     */
    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associateWith { key -> get(key).let { if (it is JSONObject) it.toMap() else it } }
}
