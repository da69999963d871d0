/*
 * Contract for the backend calls made from this package: payment verification, report upload, and
 * fetching messaging config, general config, identification, experiments and offers. Each method
 * takes the app id plus a BackendMessage and returns a typed outcome. Only fetchMessagingConfig
 * declares that it may throw JSONException.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.modues.messaging.objects.MessagingCategoryList
import org.json.JSONException

internal interface BackendRepository {

    fun verifyPayment(appId: String, message: BackendMessage): DTDVerifyResponse

    fun sendReport(appId: String, message: BackendMessage, reportUuid: String): Outcome

    @Throws(JSONException::class)
    fun fetchMessagingConfig(appId: String, message: BackendMessage): MessagingCategoryList

    fun fetchConfig(appId: String, message: BackendMessage): BackendConfig

    fun identify(appId: String, message: BackendMessage): BackendResult

    fun fetchExperiments(appId: String, message: BackendMessage): ExperimentsResult

    fun fetchOffer(appId: String, message: BackendMessage): BaseRecord
}
