package com.eltenix.analytics.internal.platform.repository.playservice

import android.content.Context
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * Talks to the Play install-referrer client and reports to a ReferrerListener. Each listener has
 * at most one open connection; it is ended once the answer is reported, or by disconnect.
 */
internal class InstallReferrerConnector(private val context: Context) {

    private val clients = mutableMapOf<ReferrerListener, InstallReferrerClient>()

    /**
     * Starts a connection. OK reads the referrer details; the other answers go to the matching
     * listener call.
     */
    fun connect(listener: ReferrerListener) {
        val client = InstallReferrerClient.newBuilder(context).build()
        synchronized(clients) { clients.put(listener, client) }?.endConnection()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerResponse.OK -> reportDetails(client, listener)
                    InstallReferrerResponse.SERVICE_UNAVAILABLE -> listener.onServiceUnavailable()
                    InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> listener.onFeatureNotSupported()
                    InstallReferrerResponse.SERVICE_DISCONNECTED -> listener.onServiceDisconnected()
                    else -> listener.onReferrerUnavailable()
                }
                end(listener, client)
            }

            override fun onInstallReferrerServiceDisconnected() {
                end(listener, client)
                listener.onServiceDisconnected()
            }
        })
    }

    /**
     * Ends the listener's connection, if one is still open.
     */
    fun disconnect(listener: ReferrerListener) {
        synchronized(clients) { clients.remove(listener) }?.endConnection()
    }

    private fun reportDetails(client: InstallReferrerClient, listener: ReferrerListener) {
        val details = try {
            client.installReferrer
        } catch (e: RemoteException) {
            listener.onServiceDisconnected()
            return
        }
        listener.onReferrerReceived(
            details.installReferrer,
            details.googlePlayInstantParam,
            details.installBeginTimestampSeconds,
            details.referrerClickTimestampSeconds
        )
    }

    /**
     * Ends client's connection and forgets it, unless a newer connect replaced it.
     */
    private fun end(listener: ReferrerListener, client: InstallReferrerClient) {
        synchronized(clients) {
            if (clients[listener] === client) clients.remove(listener)
        }
        client.endConnection()
    }
}
