/*
 * Names the two condition kinds, each carrying a lowercase string form.
 */
package com.eltenix.analytics.internal.domain.events.abTests

enum class ConditionsType(val value: String) {
    BACKEND("backend"),
    LOCAL("local")
}
