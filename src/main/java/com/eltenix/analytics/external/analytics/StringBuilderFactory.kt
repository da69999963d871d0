package com.eltenix.analytics.external.analytics

/**
 * Starts the builders the events' toString texts are made with.
 */
internal object StringBuilderFactory {
    fun create(text: String): StringBuilder = StringBuilder(text)
}
