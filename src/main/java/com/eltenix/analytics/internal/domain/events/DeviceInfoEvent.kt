/*
 * Carries a device description as an event with code di, serialized to JSON through json and to a
 * tab-indented log dump through toString. Both renderings read the properties at call time.
 * Reassigning the var properties androidId, instanceId or deviceType after construction therefore
 * shows up in later output, while the timestamp stays fixed at construction. The two renderings
 * skip the same optional fields under the same conditions.
 */
package com.eltenix.analytics.internal.domain.events

import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId
import org.json.JSONObject

/**
 * Because androidId, instanceId and deviceType are constructor vars, reassigning them changes
 * equals and hashCode. An instance kept in a hash-based collection should not be mutated.
 */
data class DeviceInfoEvent(
    val osVersion: String,
    val os: String,
    val displayPpi: Int,
    val displayResolution: String,
    val displayDiagonal: Double,
    val manufacturer: String,
    val model: String,
    val timeZoneOffset: Int,
    val displayHeight: Int,
    val isLimitAdTrackingEnabled: Boolean,
    val userAgent: String,
    var androidId: String?,
    val advertisingId: String?,
    val uuid: String,
    var instanceId: String?,
    var deviceType: Int
) : AnalyticsEvent {
    override fun toString(): String {
        return buildString {
            append("\n")
            append("\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            append("\t osVersion: ").append(osVersion).append("\n")
            append("\t os: ").append(os).append("\n")
            append("\t displayPpi: ").append(displayPpi).append("\n")
            append("\t displayResolution: ").append(displayResolution).append("\n")
            append("\t displayDiagonal: ").append(displayDiagonal).append("\n")
            append("\t manufacturer: ").append(manufacturer).append("\n")
            append("\t model: ").append(model).append("\n")
            append("\t timeZoneOffset: ").append(timeZoneOffset).append("\n")
            append("\t isLimitAdTrackingEnabled: ").append(isLimitAdTrackingEnabled).append("\n")
            append("\t userAgent: ").append(userAgent).append("\n")
            androidId?.let {
                append("\t androidId: ").append(it).append("\n")
            }
            // advertisingId is written only when it is non-null and not flagged by
            // isInvalidAdvertisingId. Otherwise the line is dropped rather than printed empty.
            if (advertisingId != null && !advertisingId.isInvalidAdvertisingId())
                append("\t advertisingId: ").append(advertisingId).append("\n")
            append("\t uuid: ").append(uuid).append("\n")
            instanceId?.let {
                append("\t instanceId: ").append(it).append("\n")
            }
            append("\t deviceType: ").append(deviceType).append("\n")
        }
    }

    override val code: String = "di"

    /**
     * The nullable androidId and instanceId add a key only when set. A NaN or infinite
     * displayDiagonal makes accumulate throw JSONException.
     */
    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("osVersion", osVersion)
            accumulate("os", os)
            accumulate("displayPpi", displayPpi)
            accumulate("displayResolution", displayResolution)
            accumulate("displayDiagonal", displayDiagonal)
            accumulate("manufacturer", manufacturer)
            accumulate("model", model)
            accumulate("timeZoneOffset", timeZoneOffset)
            accumulate("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled)
            accumulate("userAgent", userAgent)
            androidId?.let {
                accumulate("androidId", it)
            }
            if (advertisingId != null && !advertisingId.isInvalidAdvertisingId())
                accumulate("advertisingId", advertisingId)
            accumulate("uuid", uuid)
            instanceId?.let {
                accumulate("instanceId", it)
            }
            accumulate("deviceType", deviceType)
        }.toString()

    /**
     * Read by both renderings and set once per instance, including on each copy().
     */
    private val timestamp = System.currentTimeMillis()
}
