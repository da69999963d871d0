/*
 * Fallback from identify for any unlisted response variant, including ResponseConnectionNull.
 */
package com.eltenix.analytics.internal.backend.repository

object IdentificationUnknown : BackendResult()
