/*
 * Wraps InstallReferrerConnector behind InstallReferrerSource. requestReferrer stores the caller's
 * ReferrerStateCallback and connects with one shared listener, which turns each connector event
 * into an InstallReferrerState or a disconnect notice. Exceptions thrown while connecting or
 * disconnecting are turned into states or ReferrerConnection reports instead of propagating. The
 * same listener object is handed to both connect and disconnect.
 */
package com.eltenix.analytics.internal.platform.repository

import android.os.DeadObjectException
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerConnector
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerConnection
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerListener
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerStateCallback

// Основной репозиторий для инсталл-реферера
internal class InstallReferrerRepository(
    private val referrerClient: InstallReferrerConnector
) : InstallReferrerSource {

    /**
     * Only the callback from the latest requestReferrer call receives events; before the first
     * request it is null and listener events are dropped by the safe calls.
     */
    private var stateCallback: ReferrerStateCallback? = null

    // Коллбэк Play Install Referrer API
    private val clientListener = object : ReferrerListener {
        override fun onReferrerReceived(
            installReferrer: String,
            googlePlayInstantParam: Boolean,
            installBeginTimestampSeconds: Long,
            referrerClickTimestampSeconds: Long
        ) {
            // Referrer fields pass through unchanged, with both timestamps kept in seconds.
            stateCallback?.onStateChanged(
                InstallReferrerState.Data(
                    installReferrer = installReferrer,
                    googlePlayInstantParam = googlePlayInstantParam,
                    installBeginTimestampSeconds = installBeginTimestampSeconds,
                    referrerClickTimestampSeconds = referrerClickTimestampSeconds
                )
            )
        }

        override fun onReferrerUnavailable() {
            stateCallback?.onStateChanged(InstallReferrerState.Ok)
        }

        override fun onServiceUnavailable() {
            stateCallback?.onStateChanged(InstallReferrerState.Unavailable)
        }

        override fun onServiceDisconnected() {
            // Disconnection goes to onDisconnected instead of onStateChanged.
            stateCallback?.onDisconnected()
        }

        override fun onFeatureNotSupported() {
            stateCallback?.onStateChanged(InstallReferrerState.FeatureNotSupported)
        }
    }

    override fun requestReferrer(callback: ReferrerStateCallback) {
        try {
            // Assigned before connecting so that events delivered during connect already reach
            // this callback.
            stateCallback = callback
            referrerClient.connect(clientListener)
        } catch (e: SecurityException) {
            callback.onStateChanged(InstallReferrerState.ServiceDisconnected)
        } catch (e: NoClassDefFoundError) {
            callback.onStateChanged(InstallReferrerState.Unavailable)
        } catch (e: DeadObjectException) {
            callback.onStateChanged(InstallReferrerState.Other)
        } catch (e: Exception) {
        callback.onStateChanged(InstallReferrerState.DeveloperError)
    }
    }

    /**
     * Reports to the ReferrerConnection only when disconnecting throws; a normal disconnect
     * reports nothing, and every exception except NoClassDefFoundError ends as reportDisconnected.
     */
    override fun disconnect(callback: ReferrerConnection) {
        try {
            referrerClient.disconnect(clientListener)
        } catch (e: NoClassDefFoundError) {
            callback.reportUnavailable()
        } catch (e: DeadObjectException) {
            callback.reportDisconnected()
        } catch (e: Exception) {
            callback.reportDisconnected()
        }
    }




}
