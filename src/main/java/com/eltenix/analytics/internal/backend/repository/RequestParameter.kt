/*
 * Mutable key paired with a map of named values; toString labels it Parameter.
 */
package com.eltenix.analytics.internal.backend.repository

data class RequestParameter(
    var key: String,
    var values: Map<String, Any>
) {
    override fun toString(): String = "Parameter(key=$key, values=$values)"
}
