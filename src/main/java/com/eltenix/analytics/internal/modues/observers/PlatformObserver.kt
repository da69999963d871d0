package com.eltenix.analytics.internal.modues.observers

/**
 * Told when the device's backend identifiers changed, to hand the eltenixId to the app's callback.
 */
internal interface PlatformObserver {
    fun invokeIdentifiersCallback()
}
