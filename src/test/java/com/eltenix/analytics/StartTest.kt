/*
 * Relies on running before the SDK has started in its JVM. Before start, the level getter answers
 * 0 and a custom event is never sent. The start then sends one di, one ss and one pl event under
 * the test app key, after identification and config requests.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.storage.DatabaseDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun callBeforeStartAnswersFallbackThenStartSendsFirstReport() {
        // answer blocks up to 20 seconds for the callback, so the getter must answer even though
        // no SDK is running.
        assertEquals(0, SdkTestSupport.answer(DTDAnalytics::getCurrentLevel))
        DTDAnalytics.customEvent("before_start", DTDCustomEventParameters(emptyMap()))
        // A card kept from an earlier launch, for the default user the start creates first.
        DatabaseDao(RuntimeEnvironment.getApplication())
            .insert("peopleCards", PeopleCard(userId = 1, properties = mapOf("nickname" to PeopleParameterString("ann"))))

        SdkTestSupport.start()
        val server = SdkTestSupport.server

        assertEquals(1, server.events("di").size)
        assertEquals(1, server.events("ss").size)
        // The nickname comes from the card stored before start, so the start sends a card already
        // kept in the database.
        assertEquals("ann", server.events("pl").single().getJSONObject("parameters").getString("nickname"))
        assertTrue(server.events("ce").isEmpty())
        assertTrue(server.reports.all { it.appId == SdkTestSupport.APP_KEY })
        assertTrue(server.requests.any { it.path == "/v2/analytics/identification" })
        assertTrue(server.requests.any { it.path == "/v2/analytics/config" })
    }
}
