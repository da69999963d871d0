/*
 * Holds one package's reported fields as mutable values; toJson in the same package turns it into
 * a JSON object.
 */
package com.eltenix.analytics.internal.domain.events.reports

class PackageInfo(
    var language: String,
    var appVersion: String?,
    var appBuildVersion: String?,
    var sdkVersion: String,
    var sdkCodeVersion: Long,
    var bundle: String?,
    var engine: String?,
    var installationSource: String,
    var events: List<String>?
)
