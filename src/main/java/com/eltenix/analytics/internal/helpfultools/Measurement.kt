/*
 * Holds a mutable scale, offset and enabled flag, with no behaviour.
 */
package com.eltenix.analytics.internal.helpfultools

class Measurement(
    var scale: Double,
    var offset: Double,
    var enabled: Boolean
) {
}
