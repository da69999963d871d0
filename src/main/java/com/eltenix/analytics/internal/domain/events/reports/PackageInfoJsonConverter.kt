/*
 * Serializes a PackageInfo into a JSONObject: appVersion, appBuildVersion, bundle and events are
 * skipped when null, installationSource when empty, and each event string is parsed into a nested
 * JSON object.
 */
package com.eltenix.analytics.internal.domain.events.reports

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun PackageInfo.toJson(): JSONObject {
    val json = JSONObject()
    json.accumulate("language", language)
    appVersion?.let { json.accumulate("appVersion", it) }
    appBuildVersion?.let { json.accumulate("appBuildVersion", it) }
    json.accumulate("sdkVersion", sdkVersion)
    json.accumulate("sdkCodeVersion", sdkCodeVersion)
    json.accumulate("engine", engine)
    if (installationSource.isNotEmpty())
        json.accumulate("installationSource", installationSource)
    bundle?.let { json.accumulate("bundle", it) }
    events?.let {
        val eventsArray = JSONArray()
        for (event in it) {
            // Each entry must be the text of a JSON object, or JSONException leaves toJson.
            eventsArray.put(JSONObject(event))
        }
        json.accumulate("events", eventsArray)
    }
    return json
}
