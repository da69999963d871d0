package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

/**
 * A stored row: idKey is its _id, toList gives the values to write, and updateData reads back the
 * columns of modelColumnsTypes.
 */
internal abstract class DbModel {
    abstract var idKey: Long
    abstract val modelColumnsTypes: List<SelectParameter>
    abstract fun toList(): List<EventParam>
    abstract fun updateData(eventParams: List<EventParam>)
}
