package com.eltenix.analytics.internal.managers

/**
 * Whose services the device runs on. Device info carries androidId and instanceId only when the
 * owner is not Other.
 */
internal enum class DTDPlatformOwner {
    Google,
    Huawei,
    Other
}
