/*
 * Robolectric tests drive the A/B-test flow end to end through the wrappers that C++ calls,
 * against a local BackendServer over a temporary data folder. Ab starts the SDK once per JVM
 * through its lazy started value and records every listener callback. Its helpers switch user,
 * post custom events, rewrite experiments.json, and read back the offer requests and events the
 * server recorded. Each AbTestTest case touches started, switches to an unseen user and clears the
 * calls, and afterwards restores the group waiting time and resets the config so that no group
 * leaks into the next case.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.abtest.DTDRemoteConfig
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.external.abtest.DTDRemoteConfigValue
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.unrealwrapper.DTDAnalyticsUnreal
import com.eltenix.analytics.unrealwrapper.DTDRemoteConfigListenerUnreal
import com.eltenix.analytics.unrealwrapper.DTDRemoteConfigUnreal
import com.eltenix.stubs.backend.BackendServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK started with A/B tests through DTDAnalyticsUnreal, once per JVM, against a backend
 * stand-in over its own data folder, whose experiments.json the tests write.
 */
internal object Ab {
    private val dir: File = Files.createTempDirectory("ab").toFile()
    val server = BackendServer(dataDir = dir).start()
    /** The Unreal listener's calls. */
    val calls = CopyOnWriteArrayList<String>()
    var startCalls = emptyList<String>()
    private var users = 0

    /**
     * The path is split on dots into searchPath, so "parameters.n" becomes ["parameters", "n"];
     * the code defaults to the custom event code ce and the type to local.
     */
    fun cond(path: String, op: String, value: String, code: String = "ce", type: String = "local") =
        JSONObject().put("code", code).put("searchPath", JSONArray(path.split('.'))).put("conditionsType", type)
            .put("comparison", JSONObject().put("key", op).put("value", value))

    /** Groups A and B; "extra" is not among the defaults. */
    fun exp(id: Long, vararg conditions: JSONObject, completion: Long = 4102444800000, testing: Boolean = false,
            groups: String = """[{"key":"A","values":{"difficulty":"easy","coins":100,"extra":1}},
                {"key":"B","values":{"difficulty":"hard","coins":50,"extra":2}}]""") =
        JSONObject().put("experimentId", id).put("completionDate", completion).put("isTesting", testing)
            .put("parameters", JSONArray(groups)).put("conditions", JSONArray(conditions.toList()))

    /** Experiments on a custom event's name, or on its parameters. */
    val base = listOf(
        exp(101, cond("name", "==", "ab_trigger")),
        exp(102, cond("name", "==", "ab_disjoint"), groups = """[{"key":"A","values":{"other":1}}]"""),
        exp(103, cond("name", "==", "ab_expired"), completion = 1000),
        exp(104, cond("name", "==", "ab_timeout")),
        exp(105, cond("name", "==", "ab_inactive")),
        exp(106, cond("name", "==", "ab_zero")),
        exp(201, cond("parameters.n", "IN", "[4,5]")),
        exp(202, cond("parameters.s", "NOT IN", """["x","y"]""")),
        exp(203, cond("parameters.n", ">", "4")),
        exp(204, cond("parameters.n", "<", "5")),
        exp(205, cond("parameters.n", ">=", "5")),
        exp(206, cond("parameters.n", "<=", "4.9")),
        exp(207, cond("parameters.n", "==", "5.0")),
        exp(208, cond("parameters.s", "!=", "abc")),
        exp(209, cond("parameters.b", "boolean", "true")),
        exp(210, cond("parameters.v", ">", "1.1.3")),
        exp(211, cond("parameters.v", "<=", "1.1.10")),
        exp(212, cond("parameters.missing", "!=", "x")),
        exp(213, cond("parameters.s", "IN", "abc"))
    )

    fun experiments(list: List<JSONObject>) = File(dir, "experiments.json").writeText(
        JSONObject().put("version", 1).put("config", JSONObject().put("country", "US"))
            .put("experiments", JSONArray(list)).toString()
    )

    /**
     * The body runs only on first access; because Ab is an object, the SDK is started at most once
     * in the JVM, by whichever test touches it first.
     */
    val started by lazy {
        ShadowLog.stream = System.out
        listOf("config.json", "messaging.json").forEach { File("stubs/backend", it).copyTo(File(dir, it)) }
        experiments(base)
        // nested is an object; getDefaults later reports only three keys, so it does not become a
        // default.
        DTDRemoteConfigUnreal.setDefaults("""{"difficulty":"normal","coins":10,"music":true,"nested":{"a":1}}""")
        DTDRemoteConfigUnreal.setRemoteConfigWaiting(5.0)
        DTDRemoteConfigUnreal.setGroupDefinitionWaiting(10.0)
        System.setProperty(Core.BACKEND_URL_SETTING, server.url)
        DTDAnalyticsUnreal.initializeWithAbTests(SdkTestSupport.APP_KEY, RuntimeEnvironment.getApplication(),
            object : DTDRemoteConfigListenerUnreal {
                override fun onReceived(config: Int) { calls += "received:$config" }
                // A change's info, when present, follows the ordinal after one space, and the
                // exact strings in the cancel and timeout tests depend on that.
                override fun onChanged(config: Int, info: String?) { calls += "changed:$config" + (info?.let { " $it" } ?: "") }
                override fun onPrepareToChange() { calls += "prepare" }
            })
        SdkTestSupport.drain()
        startCalls = calls.toList()
    }

    /** A user the SDK has not seen: every experiment is a candidate again. */
    fun newUser() {
        calls.clear()
        DTDAnalyticsUnreal.setUserId("user${++users}")
        SdkTestSupport.drain()
    }

    /** The experiment ids of each offer request the backend received. */
    fun offers() = server.requests.filter { it.path == "/v2/remoteconfig/offer" }
        .map { r -> r.body!!.getJSONArray("experiments").let { a -> (0 until a.length()).map { a.getLong(it) } } }

    fun event(name: String, params: String = "{}") {
        DTDAnalyticsUnreal.customEvent(name, params)
        SdkTestSupport.drain()
    }

    /** How many custom events of that name the backend has, after asking to send the buffer. */
    fun sent(name: String): Int {
        DTDAnalyticsUnreal.sendBufferedEvents()
        SdkTestSupport.drain()
        return server.events("ce").count { it.optString("name") == name }
    }

    /** getConfig's JSON as key to "value/source". */
    fun config(): Map<String, String> = JSONObject(DTDRemoteConfigUnreal.getConfig()).let { o ->
        o.keys().asSequence().associateWith { o.getJSONObject(it).let { v -> "${v.get("value")}/${v.get("source")}" } }
    }

    /**
     * Source 1 marks a default value and 0 a value from an experiment group, as the group
     * assertions show; nested does not appear in getConfig.
     */
    val defaults = mapOf("difficulty" to "normal/1", "music" to "true/1", "coins" to "10/1")

    fun waitFor(seconds: Double) {
        Thread.sleep((seconds * 1000).toLong())
        SdkTestSupport.drain()
    }
}

@RunWith(RobolectricTestRunner::class)
class AbTestTest {
    private val calls = Ab.calls

    @Before
    fun freshUser() {
        Ab.started
        Ab.newUser()
        calls.clear()
    }

    @After
    fun leaveNoGroup() {
        // Restored because activationTimerExpiresWithoutApply lowers it to 1.0 and then 0.0;
        // resetConfig then drops any group joined during the test.
        DTDRemoteConfigUnreal.setGroupDefinitionWaiting(10.0)
        DTDRemoteConfigUnreal.resetConfig()
        SdkTestSupport.drain()
    }

    @Test
    fun defaultsWaitingTimesAndConfigAsJson() {
        val defaults = JSONObject(DTDRemoteConfigUnreal.getDefaults())
        assertEquals(listOf("normal", true, 10, 3), listOf(defaults["difficulty"], defaults["music"], defaults["coins"], defaults.length()))
        assertEquals(Ab.defaults, Ab.config())
        assertEquals(DTDRemoteConfigValue("", DTDRemoteConfigSource.Empty), DTDRemoteConfig.config["absent"])

        // A negative remote config waiting is stored as 0.0, while 2.5 is kept as given.
        DTDRemoteConfigUnreal.setRemoteConfigWaiting(-1.0)
        DTDRemoteConfigUnreal.setGroupDefinitionWaiting(2.5)
        assertEquals(listOf(0.0, 2.5), listOf(DTDRemoteConfigUnreal.getRemoteConfigWaiting(), DTDRemoteConfigUnreal.getGroupDefinitionWaiting()))
        DTDRemoteConfigUnreal.setRemoteConfigWaiting(5.0)
    }

    @Test
    fun matchingEventGetsOfferedGroupIntoConfigAndReportsWaitForApply() {
        assertEquals(listOf("received:0"), Ab.startCalls)
        Ab.event("ab_trigger")
        // Only 101 is offered, because every other experiment's condition needs a different name
        // or a parameter this event lacks.
        assertEquals(listOf(101L), Ab.offers().last())
        assertEquals(listOf("prepare", "changed:0"), calls)
        // The stand-in picks the group by device and experiment.
        val a = Math.floorMod((SdkTestSupport.answer(DTDAnalytics::getDeviceId) + 101).hashCode(), 2) == 0
        // If the hash is even, the expected values are group A's easy and 100, otherwise group B's
        // hard and 50, each with source 0. music keeps its default, and extra, which is not among
        // the defaults, does not appear.
        assertEquals(mapOf("difficulty" to (if (a) "easy/0" else "hard/0"), "coins" to (if (a) "100/0" else "50/0"), "music" to "true/1"), Ab.config())
        // The triggering event is held while the group waits for apply, so the server has none
        // yet; after applyConfig it has exactly one.
        assertEquals(0, Ab.sent("ab_trigger"))

        DTDRemoteConfigUnreal.applyConfig()
        SdkTestSupport.drain()
        assertEquals(1, Ab.sent("ab_trigger"))
        Ab.event("ab_timeout")
        assertEquals(listOf(101L), Ab.offers().last())

        DTDRemoteConfigUnreal.resetConfig()
        SdkTestSupport.drain()
        assertEquals(Ab.defaults, Ab.config())
    }

    @Test
    fun expiredExperimentIsNotStored() {
        Ab.event("ab_expired")
        // 103's completion of 1000 counts as expired, so it is never offered and its event goes
        // out at once.
        assertTrue(Ab.offers().none { 103L in it })
        assertEquals(1, Ab.sent("ab_expired"))
    }

    @Test
    fun conditionOperatorsAndVersionComparison() {
        Ab.event("ops", """{"n":5,"s":"abc","b":true,"v":"1.01.5"}""")
        // With n=5, s="abc", b=true and v="1.01.5", these match: 201 (5 IN [4,5]), 202 (abc NOT IN
        // [x,y]), 203 (5>4), 205 (5>=5), 207 (5==5.0, compared as numbers), 209, and 213 (IN with
        // the bare string abc). 204 and 206 fail, 208 fails because s equals abc, and 212 shows a
        // missing parameter fails even !=. Versions compare part by part as numbers: 1.01.5 is
        // above 1.1.3 (5>3) and at most 1.1.10 (5<=10), so 210 and 211 match.
        assertEquals(listOf(201L, 202, 203, 205, 207, 209, 210, 211, 213), Ab.offers().last())
    }

    @Test
    fun groupSharingNoKeyWithDefaultsCancelsTheExperiment() {
        Ab.event("ab_disjoint")
        // Experiment 102's only group holds just "other", which shares no key with the defaults,
        // so the offer is cancelled with changed:1 and this exact message.
        assertEquals(listOf("prepare", "changed:1 [A/B-Test Module] Involved experiment [102] was cancelled.\n\tReason: remote configuration intersection error"), calls)
        assertEquals(Ab.defaults, Ab.config())
        assertEquals(1, Ab.sent("ab_disjoint"))
    }

    @Test
    fun activationTimerExpiresWithoutApply() {
        DTDRemoteConfigUnreal.setGroupDefinitionWaiting(1.0)
        Ab.event("ab_timeout")
        assertTrue(Ab.config()["coins"]!!.endsWith("/0"))
        // 1.5 s exceeds the 1.0 s group waiting, so the group is dropped and the defaults return.
        Ab.waitFor(1.5)
        assertEquals(Ab.defaults, Ab.config())
        assertEquals(1, Ab.sent("ab_timeout"))
        Ab.event("ab_timeout")
        assertEquals(1, Ab.offers().count { 104L in it })

        DTDRemoteConfigUnreal.setGroupDefinitionWaiting(0.0)
        calls.clear()
        Ab.event("ab_zero")
        // With 0.0 waiting the group cannot be defined in time, so changed:1 reports the 0.0
        // seconds allotted.
        assertEquals(listOf("prepare", "changed:1 [A/B-Test Module] Offer from eltenix not received within the allotted 0.0 seconds"), calls)
    }
}

@RunWith(RobolectricTestRunner::class)
class AbTestUserSwitchTest {
    @Test
    fun userSwitchRestartsTheSearchStoppedByTheConfigTimer() {
        Ab.started
        // A 0.3 s config waiting and a backend answering 500 make the switch's config fetch give
        // up, and waiting 1.0 s outlasts that limit.
        DTDRemoteConfigUnreal.setRemoteConfigWaiting(0.3)
        Ab.server.failWith = 500
        Ab.newUser()
        Ab.waitFor(1.0)
        Ab.server.failWith = null
        Ab.event("ab_trigger")
        // The failed fetch reported received:1, and the later ab_trigger added no callback and no
        // offer, because the search stopped with the fetch.
        assertEquals(listOf("received:1"), Ab.calls)
        assertTrue(Ab.offers().isEmpty())

        // All of: device data (the stored country, language), people card, backend summary.
        val audience = arrayOf(Ab.cond("language", "IN", "[\"${Locale.getDefault().language}\"]", "di"),
            Ab.cond("level", ">=", "1", "pl"), Ab.cond("paymentsCount", "==", "0", "backend", "backend"))
        // Drops 105 and adds 301 and 302, which differ only in country and in 301's testing flag;
        // both also need the device language, a level of at least 1 and zero payments.
        Ab.experiments(Ab.base.filter { it.getLong("experimentId") != 105L } +
            Ab.exp(301, Ab.cond("country", "==", "US", "di"), *audience, testing = true) +
            Ab.exp(302, Ab.cond("country", "==", "DE", "di"), *audience))
        // The next switch searches again and is offered only 301, because the stored country is
        // US.
        Ab.newUser()
        assertEquals(listOf(listOf(301L)), Ab.offers())
        assertEquals(listOf("received:0", "prepare", "changed:0"), Ab.calls)

        DTDRemoteConfigUnreal.resetConfig()
        Ab.event("ab_inactive")
        // After reset, ab_inactive matches nothing in the rewritten file, so the offer count stays
        // at one.
        assertEquals(1, Ab.offers().size)
    }
}
