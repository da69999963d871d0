package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONObject

/**
 * Event exclusions from the analytics config, and range checks of arguments.
 */
internal object Validator {

    /**
     * Excluded item names by event code; an empty set excludes the whole code.
     */
    @Volatile
    private var exclusions: Map<String, Set<String>> = emptyMap()

    /**
     * Takes the exclusions of a stored analytics config answer (its "exclusions" object:
     * `{"<eventCode>": ["<name>", ...]}`). A null, blank or unreadable config excludes nothing.
     */
    fun setExclusions(configuration: String?) {
        exclusions = try {
            if (configuration.isNullOrBlank()) {
                emptyMap()
            } else {
                val json = JSONObject(configuration).optJSONObject("exclusions")
                val result = mutableMapOf<String, Set<String>>()
                if (json != null) {
                    for (code in json.keys()) {
                        val names = json.optJSONArray(code)
                        result[code] = if (names == null) {
                            emptySet()
                        } else {
                            (0 until names.length()).mapNotNull { names.opt(it)?.toString() }.toSet()
                        }
                    }
                }
                result
            }
        } catch (e: Exception) {
            Logger.warning("The exclusions of the analytics config can't be read", e)
            emptyMap()
        }
    }

    /**
     * Whether the config excludes events of the code key. With null content only a whole-code
     * exclusion counts; otherwise also an exclusion naming the content (compared as text).
     */
    fun isExcluded(key: String, content: Any?): Boolean {
        val names = exclusions[key] ?: return false
        val excluded = names.isEmpty() || (content != null && content.toString() in names)
        if (excluded) {
            Logger.info("The event [$key]${content?.let { " [$it]" } ?: ""} is excluded by the analytics config")
        }
        return excluded
    }

    /**
     * Whether min <= value <= max; otherwise logs the method and argument names.
     */
    fun inInterval(methodName: String, argName: String, value: Int, min: Int, max: Int): Boolean {
        if (value in min..max) return true
        Logger.error("In the $methodName method: $argName [$value] is out of the range [$min, $max]")
        return false
    }
}
