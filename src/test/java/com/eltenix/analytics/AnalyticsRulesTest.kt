/*
 * Checks the rules behind the analytics calls: argument validation, config exclusions, once-only
 * sends, progression pairing, level-linked accruals, opt-out and user switching. Before each start
 * the system property eltenix.install.referrer is set, so the SDK finds an install referrer when
 * it starts and sends it as an rf event. applyConfig parses a JSON config with JsonBackendParser
 * and hands it to the config service's onConfigReceived, the same entry a fetched config takes,
 * and a test that changes the config puts back the one from stubs/backend/config.json. reportWith
 * and the server's report list let tests check which user and session a report carried.
 */
package com.eltenix.analytics

import com.eltenix.analytics.SdkTestSupport.answer
import com.eltenix.analytics.SdkTestSupport.sent
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.JsonBackendParser
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.modues.analytics.SessionIdComparator
import com.eltenix.analytics.internal.platform.repository.InstallReferrerRepository
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerConnector
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerStateCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The rules the analytics calls rest on, through DTDAnalytics with the SDK started against the
 * in-process backend (whose install referrer is set for this class).
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsRulesTest {
    private val server get() = SdkTestSupport.server
    private val factory get() = Core.servicesFactory!!

    @Before
    fun start() {
        // Query-string form; utm_source and utm_campaign become source and campaign, with %20
        // decoded, so the first test expects "launch day".
        System.setProperty("eltenix.install.referrer", "utm_source=play&utm_campaign=launch%20day")
        SdkTestSupport.start()
    }

    private fun custom(name: String) = DTDAnalytics.customEvent(name, DTDCustomEventParameters(emptyMap()))

    /**
     * Names of the events of one code that sent returns.
     */
    private fun names(code: String) = sent(code).map { it.getString("name") }

    private fun level() = answer(DTDAnalytics::getCurrentLevel)!!

    /** The last report that carried an event of this code. */
    private fun reportWith(code: String) = server.reports.last { r -> r.events().any { it.getString("code") == code } }

    /** Hands a config answer to the config slot, as a fetched config is. */
    private fun applyConfig(text: String) {
        // The cast fails the test if the text does not parse to a ConfigEntry; draining afterwards
        // lets the config take effect before the next call.
        factory.analyticsConfigService.onConfigReceived!!(JsonBackendParser().parseConfig(text) as ConfigEntry)
        SdkTestSupport.drain()
    }

    @Test
    fun installReferrerSentAtStartThenReferrerOnlyOnceAndNoAnswerIsUnavailable() {
        // single() fails if the start sent no rf event or more than one.
        val event = server.events("rf").single()
        assertEquals(listOf("play", "launch day"), listOf(event.get("source"), event.get("campaign")))
        // A referrer from the app after the install referrer was sent is dropped, so rf still
        // counts one.
        DTDAnalytics.referrer(mapOf(DTDReferralProperty.Source to "app"))
        assertEquals(1, sent("rf").size)

        // With the property cleared, a fresh repository has no referrer to read, and its callback
        // must get exactly one Unavailable state and nothing else.
        System.clearProperty("eltenix.install.referrer")
        val states = mutableListOf<InstallReferrerState>()
        InstallReferrerRepository(InstallReferrerConnector(RuntimeEnvironment.getApplication())).requestReferrer(object : ReferrerStateCallback {
            override fun onStateChanged(state: InstallReferrerState) { states.add(state) }
            override fun onDisconnected() {}
        })
        assertEquals(listOf(InstallReferrerState.Unavailable), states)
    }

    @Test
    fun invalidArgumentsDropTheCallAndLevelBoundsHold() {
        val level = level()
        // A blank name is rejected, and levels 0 and Int.MAX_VALUE are out of range, so the level
        // read before stays; 1 is then accepted, which puts the lower bound at 1.
        custom(" ")
        DTDAnalytics.setCurrentLevel(0)
        DTDAnalytics.setCurrentLevel(Int.MAX_VALUE)
        assertEquals(level, level())
        assertTrue(names("ce").none { it.isBlank() })
        DTDAnalytics.setCurrentLevel(1)
        assertEquals(1, level())
    }

    @Test
    fun configExclusionsByCodeAndByName() {
        // The list under ce names events to drop, so only secret is excluded, while the empty list
        // under tr drops every tutorial event, step 11 included.
        applyConfig("""{"exclusions":{"ce":["secret"],"tr":[]}}""")
        try {
            custom("secret")
            custom("open")
            DTDAnalytics.tutorial(11)
            val names = names("ce")
            assertTrue("open" in names)
            assertFalse("secret" in names)
            assertTrue(sent("tr").none { it.getInt("step") == 11 })
        } finally {
            // Restoring the file config in finally keeps these exclusions out of later tests even
            // when an assertion fails.
            applyConfig(File("stubs/backend/config.json").readText())
        }
    }

    @Test
    fun oncePerOrderIdPerTutorialStepAndPerSession() {
        // Two payments with the same orderId and two tutorial calls with step 8 are each sent
        // once; of the two balances only the first, gold 1, goes out in this session.
        repeat(2) { DTDAnalytics.realCurrencyPayment("pack", 0.99, "USD", """{"orderId":"GPA.once"}""") }
        repeat(2) { DTDAnalytics.tutorial(8) }
        DTDAnalytics.currentBalance(mapOf("gold" to 1L))
        DTDAnalytics.currentBalance(mapOf("gold" to 2L))
        assertEquals(1, sent("rp").count { it.getString("orderId") == "GPA.once" })
        assertEquals(1, sent("tr").count { it.getInt("step") == 8 })
        assertEquals(listOf(1), sent("cb").map { it.getJSONObject("balance").getInt("gold") })
    }

    @Test
    fun progressionFinishesOnlyTheStartedOneWithDurationFromItsStart() {
        val none = DTDFinishProgressionEventParameters(true, 0, emptyMap(), emptyMap())
        // Finishing a progression that was never started, or one whose name differs from the
        // started cave, sends nothing.
        DTDAnalytics.finishProgressionEvent("never_started", none)
        DTDAnalytics.startProgressionEvent("cave", DTDStartProgressionEventParameters(null, null))
        DTDAnalytics.finishProgressionEvent("forest", none)
        SdkTestSupport.drain()
        // Puts a short gap between start and finish; the test expects the duration to come out as
        // 1 for it.
        Thread.sleep(20)
        DTDAnalytics.finishProgressionEvent("cave", none)
        // The second finish of cave finds no started progression left, so the list holds a single
        // event.
        DTDAnalytics.finishProgressionEvent("cave", none)
        val events = sent("pe")
        assertEquals(listOf("cave"), events.map { it.getString("name") })
        assertEquals(1, events.single().getInt("duration"))
    }

    @Test
    fun levelChangeSendsPendingAccrualAndLevelUpTotalsOnlyOnARiseOfOne() {
        val level = level()
        DTDAnalytics.currencyAccrual("gold", 4, "quest", DTDAccrualType.Earned)
        // Raising the level sends the pending accrual first, stamped with the old level: with
        // start level L the ca event has level L and earned quest gold 4.
        DTDAnalytics.setCurrentLevel(level + 1)
        val accrual = sent("ca").last()
        assertEquals(listOf(level, 4), listOf(accrual.getInt("level"), accrual.getJSONObject("earned").getJSONObject("quest").getInt("gold")))

        DTDAnalytics.currencyAccrual("gold", 6, "quest", DTDAccrualType.Earned)
        // A rise of one, L+1 to L+2, puts the 6 gold accrued since into the lu event's earned
        // totals, and the accrual goes out stamped L+1.
        DTDAnalytics.levelUp(level + 2, emptyMap())
        assertEquals(6, sent("lu").last().getJSONObject("earned").getInt("gold"))
        assertEquals(level + 1, sent("ca").last().getInt("level"))

        DTDAnalytics.currencyAccrual("gold", 7, "quest", DTDAccrualType.Earned)
        // A jump of two, L+2 to L+4, sends lu with the new level but without earned totals.
        DTDAnalytics.levelUp(level + 4, emptyMap())
        val jump = sent("lu").last()
        assertEquals(level + 4, jump.getInt("level"))
        assertFalse(jump.has("earned"))
    }

    @Test
    fun optOutDropsStoredDataAndSendsNothingUntilOptIn() {
        custom("stored_before_opt_out")
        DTDAnalytics.currencyAccrual("gold", 3, "before_opt_out", DTDAccrualType.Earned)
        // Turning tracking off drops what was stored, here the queued custom event and the pending
        // 3 gold accrual.
        DTDAnalytics.setTrackingAvailability(false)
        SdkTestSupport.drain()
        val reports = server.reports.size
        custom("while_opted_out")
        factory.timerService.onCurrencyAccrualTick!!()
        sent("ce")
        // The report count taken after opt-out must not grow while a custom event and an accrual
        // tick happen.
        assertEquals(reports, server.reports.size)

        DTDAnalytics.setTrackingAvailability(true)
        custom("after_opt_in")
        factory.timerService.onCurrencyAccrualTick!!()
        val names = names("ce")
        assertTrue("after_opt_in" in names)
        // After opt-in only new data goes out; neither event stored before nor during the opt-out,
        // nor the before_opt_out accrual source, ever reaches the backend.
        assertFalse("stored_before_opt_out" in names || "while_opted_out" in names)
        assertTrue(server.events("ca").none { it.optJSONObject("earned")?.has("before_opt_out") == true })
    }

    @Test
    fun userSwitchClosesOneSessionAndOpensTheNext() {
        DTDAnalytics.setUserId("first")
        SdkTestSupport.drain()
        val session = factory.activityService.sessionId
        Thread.sleep(1000)
        // Switching user ends the first user's session with a ue event under that user and session
        // id, then starts a new session under the second user.
        DTDAnalytics.setUserId("second")
        sent("ss")
        val end = reportWith("ue")
        assertEquals("first", end.userId)
        assertEquals(session, end.events().last { it.getString("code") == "ue" }.getLong("sessionId"))
        val start = reportWith("ss")
        assertEquals("second", start.userId)
        assertNotEquals(session, start.events().last { it.getString("code") == "ss" }.getLong("sessionId"))

        // Users order by session id, one without a session last.
        val users = listOf(User(1, "a", 5, 1), User(2, "b", null, 1), User(3, "c", 2, 1))
        // Worked order: session ids 5, null and 2 on idKeys 1, 2 and 3 sort to 3 (2), then 1 (5),
        // then 2 (null).
        assertEquals(listOf(3L, 1L, 2L), users.sortedWith(SessionIdComparator()).map { it.idKey })
    }

    @Test
    fun replaceUserIdKeepsTheRenamedUsersData() {
        DTDAnalytics.setUserId("carol")
        DTDAnalytics.setCurrentLevel(9)
        DTDAnalytics.tutorial(5)
        custom("stored_as_carol")
        DTDAnalytics.replaceUserId("carol", "dave")
        // Replacing the id keeps the user's level 9 and its record of tutorial step 5, so sending
        // step 5 again stays suppressed.
        assertEquals(listOf("dave", 9), listOf(answer(DTDAnalytics::getUserId), level()))
        DTDAnalytics.tutorial(5)
        assertEquals(1, sent("tr").count { it.getInt("step") == 5 })
        // The event queued while the user was carol is delivered on a report whose userId is
        // already dave.
        assertEquals("dave", server.reports.last { r -> r.events().any { it.optString("name") == "stored_as_carol" } }.userId)
    }
}
