/*
 * Checks push handling against the in-process backend after SdkTestSupport.start, which starts the
 * SDK once per JVM, so stored events and server records carry over between these tests. Token,
 * receive and open calls must reach the server as pt, pr and po events. The messaging config
 * fetched at start must be stored in messagingCategory. Push events must stay local until ten are
 * stored.
 */
package com.eltenix.analytics

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.StringColumn
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val server get() = SdkTestSupport.server

    @Before
    fun start() = SdkTestSupport.start()

    @Test
    fun pushTokenReceivedAndOpenedAreRecordedAndSent() {
        Core.pushDispatcher.pushToken("token-1", false)
        Core.pushDispatcher.pushReceive(7, 1)
        Core.pushDispatcher.pushOpened(7, 1, "link-1")

        // sent flushes the buffer and drains the queue, so the pr and po events queued above are
        // already at the server when the next two lines read it.
        assertEquals("token-1", SdkTestSupport.sent("pt").last().getString("token"))
        assertEquals(7L, server.events("pr").last().getLong("pushCode"))
        assertEquals("link-1", server.events("po").last().getString("linkId"))
    }

    @Test
    fun messagingCategoriesAreFetchedAtStartAndStored() {
        val body = server.requests.single { it.path == "/v2/messaging/config" }.body!!
        assertEquals(listOf("2.4.0", 0), listOf(body.getString("sdkVersion"), body.getInt("categoriesVersion")))

        val columns = listOf(SelectParameter("identifier", StringColumn), SelectParameter("buttons", StringColumn))
        // The row is what the backend served from its messaging.json file; single requires exactly
        // one category.
        val stored = Core.servicesFactory!!.dao.select("messagingCategory", columns).single()
        assertEquals("daily_reward", (stored.findValue("identifier") as SqlValue.String).value)
        val buttons = JSONArray((stored.findValue("buttons") as SqlValue.String).value)
        assertEquals(listOf("claim", "later"), (0 until buttons.length()).map { buttons.getJSONObject(it).getString("id") })
        assertEquals("Claim", buttons.getJSONObject(0).getString("text"))
    }

    @Test
    fun pushEventsAreDispatchedOnceEnoughAreStoredElseAtTheFlush() {
        val before = server.events("pr").size
        repeat(9) { Core.pushDispatcher.pushReceive(it.toLong(), 1) }
        SdkTestSupport.drain()
        assertEquals(before, server.events("pr").size)
        // Nine stored events stayed local; the tenth reaches the count that dispatches them, so
        // all ten arrive at once, giving before + 10.
        Core.pushDispatcher.pushReceive(9, 1)
        SdkTestSupport.drain()
        assertEquals(before + 10, server.events("pr").size)
    }
}
