package com.eltenix.analytics.external.abtest

/**
 * The collection of variable and their values that were fetched from the A/B tests.
 */
public class DTDRemoteConfigCollection : Map<String, DTDRemoteConfigValue> {

    /**
     * The entry, key and value views come from the map in use at the time of reading; a later set
     * or reset swaps in a new map, so a view taken earlier keeps showing the old contents.
     */
    override val entries: Set<Map.Entry<String, DTDRemoteConfigValue>>
        get() = this.backingMap.entries

    override val keys: Set<String>
        get() = this.backingMap.keys

    override val size: Int
        get() = this.backingMap.size

    override val values: Collection<DTDRemoteConfigValue>
        get() = this.backingMap.values

    override fun containsKey(key: String): Boolean {
        return this.backingMap.containsKey(key)
    }

    override fun containsValue(value: DTDRemoteConfigValue): Boolean {
        return this.backingMap.containsValue(value)
    }

    override fun isEmpty(): Boolean {
        return this.backingMap.isEmpty()
    }

    public fun hasKey(key: String): Boolean {
        return containsKey(key)
    }

    // A missing key yields an empty value instead of null.
    public override operator fun get(key: String): DTDRemoteConfigValue {
        return this.backingMap[key] ?: DTDRemoteConfigValue("", DTDRemoteConfigSource.Empty)
    }

    /**
     * Drops all values; any get after this falls back to the empty value.
     */
    internal fun reset() {
        this.backingMap = mapOf()
    }

    internal operator fun set(key: String, value: DTDRemoteConfigValue) {
        // Copies the map and assigns a new one rather than mutating it, so views and iterations
        // taken earlier are never changed under them; a duplicate key replaces the previous value.
        this.backingMap = this.backingMap.toMutableMap().apply {
            set(key, value)
        }
    }

    private var backingMap: Map<String, DTDRemoteConfigValue> = mapOf()
}
