/*
 * Mutable button of a messaging category, whose toString labels it Buttons.
 */
package com.eltenix.analytics.internal.modues.messaging.objects

internal data class MessagingButton(
    var id: String,
    var activationMode: String,
    var text: String
) {
    override fun toString(): String =
        "Buttons(id=$id, activationMode=$activationMode, text=$text)"
}
