/*
 * Drives the user card through DTDUserCardUnreal and checks both what getValue answers and the pl
 * events the backend receives. Changes are queued; value() waits for the queued getter through
 * SdkTestSupport.answer, and sentParameters() flushes and reads the newest pl event, so all
 * changes between two flushes leave as one event.
 */
package com.eltenix.analytics

import com.eltenix.analytics.unrealwrapper.DTDUserCardUnreal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserCardTest {

    /** Each test starts from an empty card, its clear already sent. */
    @Before
    fun start() {
        SdkTestSupport.start()
        DTDUserCardUnreal.clearUser()
        SdkTestSupport.sent("pl")
    }

    private fun value(key: String): Any? = SdkTestSupport.answer<Any?> { cb -> DTDUserCardUnreal.getValue(key) { cb(it) } }

    /** The parameters of the people event the next flush sends (JSON null kept as null). */
    private fun sentParameters(): Map<String, Any?>? {
        val before = SdkTestSupport.server.events("pl").size
        val events = SdkTestSupport.sent("pl")
        // Exactly one new pl event per flush: every change since the last flush goes into it.
        assertEquals(before + 1, events.size)
        val parameters = events.last().get("parameters")
        // A clear sends null parameters, which the tests read as null.
        if (parameters == JSONObject.NULL) return null
        parameters as JSONObject
        return parameters.keys().asSequence().associateWith { parameters.get(it).takeIf { v -> v != JSONObject.NULL } }
    }

    @Test
    fun cardChangesLeaveAsPeopleEventsAndMarksAsTheirEvents() {
        DTDUserCardUnreal.set("name", "Ann")
        DTDUserCardUnreal.set("coins", 5L)
        DTDUserCardUnreal.set("ratio", 0.5)
        DTDUserCardUnreal.set("vip", true)
        DTDUserCardUnreal.set("a", "x")
        DTDUserCardUnreal.set("b", "y")
        DTDUserCardUnreal.increment("coins", 2L)
        DTDUserCardUnreal.increment("ratio", 0.25)
        DTDUserCardUnreal.increment("kills", 3L)
        DTDUserCardUnreal.increment("time", 1.5)
        DTDUserCardUnreal.unset("name")
        DTDUserCardUnreal.unset(arrayListOf("a", "b"))
        assertEquals(7L, value("coins"))
        // coins is 5 + 2 = 7 and ratio 0.5 + 0.25 = 0.75; kills and time had no value, so the
        // increment became the value; unset keys go out as null. 7 is an Int here because
        // JSONObject parses the small number back as an Int.
        assertEquals(mapOf("name" to null, "coins" to 7, "ratio" to 0.75, "vip" to true, "a" to null, "b" to null, "kills" to 3, "time" to 1.5),
            sentParameters())

        DTDUserCardUnreal.clearUser()
        assertEquals(null, sentParameters())
        assertEquals(null, value("coins"))

        DTDUserCardUnreal.setTester(true)
        DTDUserCardUnreal.setCheater(true)
        // sent flushes again, so the ch event queued just before is also at the server for the
        // next line.
        assertTrue(SdkTestSupport.sent("tstr").single().getBoolean("tester"))
        assertTrue(SdkTestSupport.server.events("ch").single().getBoolean("cheater"))
    }

    @Test
    fun incrementReadsEachTypeAsANumber() {
        DTDUserCardUnreal.set("s", "text")
        DTDUserCardUnreal.set("b", true)
        DTDUserCardUnreal.set("d", 2.9)
        DTDUserCardUnreal.set("l", 4L)
        listOf("s", "b", "d", "l", "absent").forEach { DTDUserCardUnreal.increment(it, 1L) }
        // With a Long increment of 1, text and true count as 0, 2.9 is cut to 2 giving 3, 4 gives
        // 5 and a missing key gives 1.
        assertEquals(listOf(1L, 1L, 3L, 5L, 1L), listOf("s", "b", "d", "l", "absent").map(::value))

        DTDUserCardUnreal.set("s", "text")
        DTDUserCardUnreal.set("b", false)
        listOf("s", "b", "l", "new").forEach { DTDUserCardUnreal.increment(it, 0.5) }
        // With a Double increment of 0.5, text and false count as 0, the Long 5 becomes 5.5 and a
        // new key 0.5.
        assertEquals(listOf(0.5, 0.5, 5.5, 0.5), listOf("s", "b", "l", "new").map(::value))
    }

    @Test
    fun unsetKeyIsSentAsNullOnceThenGoneAndClearEmptiesTheCard() {
        DTDUserCardUnreal.set("gone", "x")
        DTDUserCardUnreal.set("kept", 1L)
        sentParameters()
        DTDUserCardUnreal.unset("gone")
        assertEquals(null, value("gone"))
        assertEquals(mapOf("gone" to null), sentParameters())
        DTDUserCardUnreal.set("other", 2L)
        // The unset of gone is not sent again: only other leaves with this flush, and kept is not
        // resent either.
        assertEquals(mapOf("other" to 2), sentParameters())

        DTDUserCardUnreal.clearUser()
        DTDUserCardUnreal.set("after", "y")
        assertEquals(listOf(null, "y"), listOf(value("kept"), value("after")))
        // The clear goes out alone; what was set after it leaves with the next change.
        assertEquals(null, sentParameters())
        DTDUserCardUnreal.set("next", true)
        assertEquals(mapOf("after" to "y", "next" to true), sentParameters())
    }
}
