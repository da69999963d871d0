/*
 * Wraps a read-only map of remote config values behind the Map interface, and every read member
 * passes through to one private backing map. Writes go only through the internal set and reset,
 * which swap in a new map rather than changing the old one. get never returns null.
 */
package com.eltenix.analytics.external.abtest

/**
 * The collection of variable and their values that were fetched from the A/B tests.
 */
class DTDRemoteConfigCollection : Map<String, DTDRemoteConfigValue> {

    override val entries: Set<Map.Entry<String, DTDRemoteConfigValue>>
        get() = backingMap.entries

    override val keys: Set<String>
        get() = backingMap.keys

    override val size: Int
        get() = backingMap.size

    override val values: Collection<DTDRemoteConfigValue>
        get() = backingMap.values

    override fun containsKey(key: String): Boolean {
        return backingMap.containsKey(key)
    }

    override fun containsValue(value: DTDRemoteConfigValue): Boolean {
        return backingMap.containsValue(value)
    }

    override fun isEmpty(): Boolean {
        return backingMap.isEmpty()
    }

    fun hasKey(key: String): Boolean {
        return containsKey(key)
    }

    // A missing key yields an empty value instead of null.
    override operator fun get(key: String): DTDRemoteConfigValue {
        return backingMap[key] ?: DTDRemoteConfigValue("", DTDRemoteConfigSource.Empty)
    }

    internal fun reset() {
        backingMap = mapOf()
    }

    /**
     * Copies the current map, adds or overwrites the key, and swaps the reference, so a keys or
     * entries view taken earlier keeps showing the old contents.
     */
    internal operator fun set(key: String, value: DTDRemoteConfigValue) {
        backingMap = backingMap.toMutableMap().apply {
            set(key, value)
        }
    }

    private var backingMap: Map<String, DTDRemoteConfigValue> = mapOf()
}
