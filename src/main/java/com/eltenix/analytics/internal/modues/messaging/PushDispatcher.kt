/*
 * Front for push events that queues each call through QueueManager.runIncoming and, inside the
 * queued block, forwards it to the delegate. With no delegate, the event is not forwarded and an
 * SDK-not-initialized error names the method. The delegate is read when the block runs, not when
 * the method is called.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class PushDispatcher : PushCallback {
    private fun logNotInitialized(method: String) {
        Logger.error(
            "In the $method method an error has occurred: The SDK is not initialized yet!"
        )
    }

    /**
     * May be set or replaced at any time, and each queued block sees whatever value it holds when
     * that block runs.
     */
    var delegate: PushCallback? = null

    override fun pushToken(token: String, setOnly: Boolean) {
        QueueManager.runIncoming {
            // Copied to a local so the null check and the forwarded call use the same reference.
            val callback = delegate
            if (callback != null) {
                callback.pushToken(token, setOnly)
            } else {
                logNotInitialized("pushToken")
            }
        }
    }

    override fun pushReceive(code: Long, source: Int) {
        QueueManager.runIncoming {
            val callback = delegate
            if (callback != null) {
                callback.pushReceive(code, source)
            } else {
                logNotInitialized("pushReceive")
            }
        }
    }

    override fun pushOpened(code: Long, source: Int, linkId: String?) {
        QueueManager.runIncoming {
            val callback = delegate
            if (callback != null) {
                callback.pushOpened(code, source, linkId)
            } else {
                logNotInitialized("pushOpened")
            }
        }
    }
}
