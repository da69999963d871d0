package com.eltenix.analytics

import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.stubs.backend.BackendServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Starts the SDK once per test JVM (surefire forks one per class) against the in-process backend.
 */
object SdkTestSupport {
    const val APP_KEY = "test-app-key"

    val server: BackendServer by lazy { BackendServer(dataDir = File("stubs/backend")).start() }

    fun start(listener: DTDRemoteConfigListener? = null) {
        ShadowLog.stream = System.out
        if (Core.servicesFactory == null) {
            System.setProperty(Core.BACKEND_URL_SETTING, server.url)
            if (listener == null) DTDAnalytics.initialize(APP_KEY, RuntimeEnvironment.getApplication())
            else DTDAnalytics.initializeWithAbTests(APP_KEY, RuntimeEnvironment.getApplication(), listener)
        }
        drain()
    }

    /**
     * Waits until the incoming queue has run everything queued so far, and what that queued.
     */
    fun drain() {
        repeat(3) {
            val latch = CountDownLatch(1)
            QueueManager.runIncoming { latch.countDown() }
            check(latch.await(20, TimeUnit.SECONDS)) { "queue stalled" }
        }
    }

    /**
     * Sends what is buffered and answers the events of that code the backend received.
     */
    fun sent(code: String): List<JSONObject> {
        DTDAnalytics.sendBufferedEvents()
        drain()
        return server.events(code)
    }

    /**
     * Answers what a callback-style getter gives, after the queue ran it.
     */
    fun <T> answer(call: ((T) -> Unit) -> Unit): T? {
        var result: T? = null
        val latch = CountDownLatch(1)
        call { result = it; latch.countDown() }
        check(latch.await(20, TimeUnit.SECONDS)) { "no answer" }
        return result
    }
}
