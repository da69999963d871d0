package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun callBeforeStartAnswersFallbackThenStartSendsFirstReport() {
        assertEquals(0, SdkTestSupport.answer(DTDAnalytics::getCurrentLevel))
        DTDAnalytics.customEvent("before_start", com.eltenix.analytics.external.analytics.DTDCustomEventParameters(emptyMap()))

        SdkTestSupport.start()
        val server = SdkTestSupport.server

        assertEquals(1, server.events("di").size)
        assertEquals(1, server.events("ss").size)
        // The forced people event goes out only once the card holds parameters (EventsTracker.kt:343).
        assertTrue(server.events("pl").isEmpty())
        assertTrue(server.events("ce").isEmpty())
        assertTrue(server.reports.all { it.appId == SdkTestSupport.APP_KEY })
        assertTrue(server.requests.any { it.path == "/v2/analytics/identification" })
        assertTrue(server.requests.any { it.path == "/v2/analytics/config" })
    }
}
