/*
 * Mutable messaging category that pairs an id with its buttons.
 */
package com.eltenix.analytics.internal.modues.messaging.objects

internal data class MessagingCategory(
    var id: String,
    var buttons: List<MessagingButton>
)
