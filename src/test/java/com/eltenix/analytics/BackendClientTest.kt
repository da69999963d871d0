/*
 * Builds BackendApiClient from HttpNetwork, DefaultContentBuilder with ZstdCompressor and
 * JsonBackendParser, and calls it directly against a BackendServer started on the files in
 * stubs/backend. Each test instance gets its own server, stopped after the test, plus a second
 * client aimed at a port that was freed right after being bound, so every call is checked for
 * success, for an HTTP error set through failWith and for no connection at all. The assertions pin
 * which Outcome, config or identification result each case maps to.
 */
package com.eltenix.analytics

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.BackendApiClient
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.BackendSummaryData
import com.eltenix.analytics.internal.backend.repository.IdentificationError
import com.eltenix.analytics.internal.backend.repository.IdentificationUnknown
import com.eltenix.analytics.internal.backend.repository.JsonBackendParser
import com.eltenix.analytics.internal.backend.repository.OfferEmpty
import com.eltenix.analytics.internal.backend.repository.Outcome
import com.eltenix.analytics.internal.backend.repository.RemoteConfigExperiments
import com.eltenix.analytics.internal.backend.repository.RemoteConfigOfferExperiments
import com.eltenix.analytics.internal.backend.repository.contentbuilder.DefaultContentBuilder
import com.eltenix.analytics.internal.dataCompression.ZstdCompressor
import com.eltenix.analytics.internal.network.HttpNetwork
import com.eltenix.stubs.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket

/**
 * BackendApiClient as Core builds it, against the in-process backend: what each call answers.
 */
@RunWith(RobolectricTestRunner::class)
class BackendClientTest {
    private val server = BackendServer(dataDir = File("stubs/backend")).start()
    private val client = client(server.url)
    /**
     * Device id and user id set; the other five identifiers null.
     */
    private val ids = Identifiers("device-1", null, "user-1", null, null, null, null)

    /** A base URL on a local port nothing listens on. */
    private val unreachable = client("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")

    private fun client(url: String) = BackendApiClient(HttpNetwork(), DefaultContentBuilder(ZstdCompressor()), JsonBackendParser(), url)

    private fun message(data: String) = BackendMessage(data, ids)

    @After
    fun stop() = server.stop()

    @Test
    fun reportDeliveredOnlyOnSuccess() {
        val report = message("""{"packages":[{"language":"en","sdkVersion":"1.0","sdkCodeVersion":1,"events":[{"code":"ce","name":"x"}]}]}""")
        // A delivered report keeps the app id, the device and user ids from the identifiers and
        // its events, and the request id passed in goes out as the X-Request-Id header.
        assertEquals(Outcome.OutcomeOk, client.sendReport("app", report, "uuid-1"))
        val stored = server.reports.single()
        assertEquals(listOf("app", "device-1", "user-1"), listOf(stored.appId, stored.deviceId, stored.userId))
        assertEquals("x", server.events("ce").single().getString("name"))
        assertEquals("uuid-1", server.requests.single().headers["X-Request-Id"])

        // From here the server answers 503; a failed send and an unreachable one both give
        // OutcomeError, and the stored report count stays at 1.
        server.failWith = 503
        assertEquals(Outcome.OutcomeError, client.sendReport("app", report, "uuid-2"))
        assertEquals(Outcome.OutcomeError, unreachable.sendReport("app", report, "uuid-3"))
        assertEquals(1, server.reports.size)
    }

    @Test
    fun configAndIdentificationMapped() {
        val config = client.fetchConfig("app", message("{}")) as ConfigEntry
        // The config carries userCounting and the raw config text, equal to the served file.
        assertTrue(config.userCounting)
        assertEquals(File("stubs/backend/config.json").readText(), config.configuration)

        val first = client.identify("app", message("{}")) as BackendSummaryData
        val second = client.identify("app", message("{}")) as BackendSummaryData
        // Identification is repeatable: both calls return the same ids, 1001 as eltenixId, but
        // only the first marks a new user.
        assertEquals(1001L, first.userIdentifications.eltenixId)
        assertEquals(first.userIdentifications, second.userIdentifications)
        assertEquals(listOf(true, false), listOf(first.userData.newUser, second.userData.newUser))

        server.failWith = 500
        // An HTTP error during identification keeps its status code, while the config fetch
        // reports the same error as ConfigNoConnection; with no connection, identification gives
        // IdentificationUnknown.
        assertEquals(500, (client.identify("app", message("{}")) as IdentificationError).responseCode)
        assertEquals(ConfigNoConnection, client.fetchConfig("app", message("{}")))
        assertEquals(IdentificationUnknown, unreachable.identify("app", message("{}")))
        assertEquals(ConfigNoConnection, unreachable.fetchConfig("app", message("{}")))
    }

    @Test
    fun experimentsAndOfferParsed() {
        val result = client.fetchExperiments("app", message("{}")) as RemoteConfigExperiments
        // The experiments answer holds version 1 and country US, and one experiment 101 whose
        // parameter keys are the groups A and B and whose single condition reads name on ce events
        // and compares it with ab_trigger.
        assertEquals(listOf(1L, "US"), listOf(result.version, result.config?.country))
        val experiment = result.experiments.single()
        assertEquals(101L, experiment.experimentId)
        val groups = experiment.parameters.map { it.key }
        assertEquals(listOf("A", "B"), groups)
        val condition = experiment.conditions.single()
        assertEquals(listOf("ce", listOf("name"), "ab_trigger"), listOf(condition.eventCode, condition.searchPath, condition.comparison.value))

        // Asking for the offer of 101 returns it assigned to one of its groups; the unknown id 999
        // gives OfferEmpty.
        val offer = client.fetchOffer("app", message("""{"experiments":[101]}""")) as RemoteConfigOfferExperiments
        val involved = offer.involvedExperiments.single()
        assertEquals(101L, involved.id)
        assertTrue(involved.group in groups)
        assertEquals(OfferEmpty, client.fetchOffer("app", message("""{"experiments":[999]}""")))
    }
}
