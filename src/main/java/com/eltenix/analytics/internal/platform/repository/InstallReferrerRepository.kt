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
     * Set by requestReferrer. Callbacks that arrive while it is null are dropped by the safe calls
     * below.
     */
    private var referrerListener: ReferrerStateCallback? = null

    // Коллбэк Play Install Referrer API
    private val callback = object : ReferrerListener {
        override fun onReferrerReceived(
            installReferrer: String,
            googlePlayInstantParam: Boolean,
            installBeginTimestampSeconds: Long,
            referrerClickTimestampSeconds: Long
        ) {
            referrerListener?.onStateChanged(
                InstallReferrerState.Data(
                    installReferrer = installReferrer,
                    googlePlayInstantParam = googlePlayInstantParam,
                    installBeginTimestampSeconds = installBeginTimestampSeconds,
                    referrerClickTimestampSeconds = referrerClickTimestampSeconds
                )
            )
        }

        override fun onReferrerUnavailable() {
            referrerListener?.onStateChanged(InstallReferrerState.Ok)
        }

        override fun onServiceUnavailable() {
            referrerListener?.onStateChanged(InstallReferrerState.Unavailable)
        }

        override fun onServiceDisconnected() {
            referrerListener?.onDisconnected()
        }

        override fun onFeatureNotSupported() {
            referrerListener?.onStateChanged(InstallReferrerState.FeatureNotSupported)
        }
    }

    /**
     * The listener is stored before connect so that callbacks fired during connect reach it. Each
     * call replaces any earlier listener.
     */
    override fun requestReferrer(installReferrerListener: ReferrerStateCallback) {
        try {
            referrerListener = installReferrerListener
            referrerClient.connect(callback)
        } catch (e: SecurityException) {
            installReferrerListener.onStateChanged(InstallReferrerState.ServiceDisconnected)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.onStateChanged(InstallReferrerState.Unavailable)
        } catch (e: DeadObjectException) {
            installReferrerListener.onStateChanged(InstallReferrerState.Other)
        } catch (e: Exception) {
        installReferrerListener.onStateChanged(InstallReferrerState.DeveloperError)
    }
    }

    /**
     * Calls disconnect on the client with the shared callback. Failures are reported to the
     * listener instead of being thrown.
     */
    override fun connect(installReferrerListener: ReferrerConnection) {
        try {
            referrerClient.disconnect(this.callback)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.reportUnavailable()
        } catch (e: DeadObjectException) {
            installReferrerListener.reportDisconnected()
        } catch (e: Exception) {
            installReferrerListener.reportDisconnected()
        }
    }




}
