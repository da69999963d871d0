/*
 * Keeps one replaceable map of named parameters, empty until assigned.
 */
package com.eltenix.analytics.internal.helpfultools

internal class ParamsHolder {
    var params: Map<String, Any> = emptyMap()
}
