/*
 * Turns a JSON string and a set of identifiers into request content with headers and a body.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers

internal interface ContentBuilder {
    fun build(json: String, ids: Identifiers): RequestContent
}
