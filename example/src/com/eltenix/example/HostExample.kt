package com.eltenix.example

import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.unrealwrapper.DTDAnalyticsUnreal
import com.eltenix.analytics.unrealwrapper.DTDAntiCheatUnreal
import com.eltenix.analytics.unrealwrapper.DTDRemoteConfigUnreal
import com.eltenix.analytics.unrealwrapper.DTDUserCardUnreal
import com.eltenix.stubs.backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The game's part, as the Unreal host does it over JNI: starts the SDK through the Unreal wrapper
 * against the local backend (started here, in-process), makes a few calls through the wrappers,
 * and prints what came back and what the backend received.
 *
 * Run: mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    /** Waits until the SDK's queue has run everything queued so far, and what that queued. */
    private fun drain() {
        repeat(3) {
            val latch = CountDownLatch(1)
            QueueManager.runIncoming { latch.countDown() }
            check(latch.await(20, TimeUnit.SECONDS)) { "queue stalled" }
        }
    }

    @Test
    fun run() {
        val server = BackendServer(dataDir = File("stubs/backend")).start()
        System.setProperty("eltenix.backend.url", server.url)
        val answers = Collections.synchronizedList(mutableListOf<String>())

        DTDRemoteConfigUnreal.setDefaults("""{"difficulty":"normal","coins":10}""")
        DTDAnalyticsUnreal.initialize("example-app-key", RuntimeEnvironment.getApplication())
        drain()

        DTDAnalyticsUnreal.getDeviceId { answers += "getDeviceId -> $it" }
        DTDAnalyticsUnreal.getSDKVersion { answers += "getSDKVersion -> $it" }
        DTDAnalyticsUnreal.customEvent("level_start", """{"world":"forest","attempt":1}""")
        DTDAnalyticsUnreal.levelUp(2, """{"gold":120}""")
        DTDAnalyticsUnreal.getCurrentLevel { answers += "getCurrentLevel -> $it" }
        DTDUserCardUnreal.set("nickname", "player_one")
        DTDUserCardUnreal.set("coins", 120L)

        // A receipt signed with a key made here, so the backend finds it valid.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val receipt = """{"orderId":"GPA.0001","productId":"gems_100"}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(receipt.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        // The wrapper's parameters are named (receiver, receipt, signature); it forwards them as
        // DTDAntiCheat's (receipt, signature, publicKey).
        DTDAntiCheatUnreal.verifyPayment(receipt, signature, publicKey) { result, status ->
            answers += "verifyPayment -> status $status, result $result"
        }
        drain()
        DTDAnalyticsUnreal.sendBufferedEvents()
        drain()

        println("---- What came back ----")
        answers.forEach { println(it) }
        println("DTDRemoteConfigUnreal.getConfig -> ${DTDRemoteConfigUnreal.getConfig()}")
        println("---- What the backend received ----")
        server.requests.forEach { println("POST ${it.path} appId=${it.appId}") }
        server.printReports(System.out)
        server.stop()
        check(server.events("di").isNotEmpty()) { "the backend got no device info" }
    }
}
