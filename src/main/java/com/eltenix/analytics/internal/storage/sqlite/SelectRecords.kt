/*
 * Holds one row's parameters; findValue returns the first value with a matching name, or null.
 */
package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.storage.EventParam

internal data class SelectRecords(
    val data: List<EventParam>
) {

    fun findValue(name: String): SqlValue? = data.find { param ->
        param.name == name
    }?.value
}
