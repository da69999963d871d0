package com.eltenix.analytics.internal.backend

internal object HashUtils {
    /**
     * One step of the usual 31-fold: (acc + value.hashCode()) * multiplier.
     */
    fun combineHash(value: Long, acc: Int, multiplier: Int): Int = (acc + value.hashCode()) * multiplier
}
