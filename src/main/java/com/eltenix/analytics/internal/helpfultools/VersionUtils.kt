/*
 * Compares dotted version strings part by part and returns an Int whose sign gives the order, or
 * null. The shorter list of parts is padded with "0" parts, and compareParts then walks the
 * matching pairs. For a pair that differs as text, splitVersion separates digits from other
 * characters; numbers decide first and non-digit suffixes second. Null means some differing part
 * had no digits.
 */
package com.eltenix.analytics.internal.helpfultools

import java.util.Locale
import kotlin.math.abs

object VersionUtils {
    @JvmField
    val comparator = VersionComparator()

    class VersionComparator {
        fun compare(first: String, second: String): Int? {
            if (first == second) return 0

            val v1Parts = first.split('.').toMutableList()
            val v2Parts = second.split('.').toMutableList()

            // This is positive when the first version has more parts. For example, "1.2" against
            // "1.2.1" gives -1, so one "0" is appended to the first, and then "0" against "1"
            // yields a negative result.
            val dif = v1Parts.size - v2Parts.size
            if (dif == 0) {
                return compareParts(v1Parts, v2Parts)
            } else {
                // pad the shorter version with zero parts
                val zeroParts = mutableListOf<String>()
                for (i in 0 until abs(dif)) {
                    zeroParts.add("0")
                }

                if (dif > 0) {
                    v2Parts.addAll(zeroParts)
                } else {
                    v1Parts.addAll(zeroParts)
                }

                return compareParts(v1Parts, v2Parts)
            }
        }

        private fun compareParts(v1Parts: List<String>, v2Parts: List<String>): Int? {
            for ((part1, part2) in v1Parts.zip(v2Parts)) {
                // Parts that are equal as text are skipped, and so are parts that are equal as
                // numbers, such as "01" and "1", whose suffixes are both empty.
                if (part1 != part2) {
                    // Split into digit and non-digit characters
                    val (v1Number, v1Suffix) = splitVersion(part1) ?: return null
                    val (v2Number, v2Suffix) = splitVersion(part2) ?: return null

                    if (v1Number.toInt() != v2Number.toInt()) {
                        return v1Number.toInt().compareTo(v2Number.toInt())
                    }

                    if (v1Suffix != v2Suffix) {
                        when {
                            v1Suffix.isEmpty() -> return -1  // Empty string < alphabetic string
                            v2Suffix.isEmpty() -> return 1   // Alphabetic string > empty string
                            else -> {
                                var v1 = v1Suffix.lowercase(Locale.ROOT)
                                var v2 = v2Suffix.lowercase(Locale.ROOT)

                                // The shorter lowercase suffix is padded with '0', which sorts
                                // before letters. So "ab" against "a" becomes "ab" against "a0",
                                // and the first is greater.
                                val dif = v1.length - v2.length
                                if (dif != 0) {
                                    var zeros = ""
                                    for (i in 0 until abs(dif)) {
                                        zeros += "0"
                                    }
                                    if (dif > 0) {
                                        v2 += zeros
                                    } else {
                                        v1 += zeros
                                    }
                                }
                                // When suffixes match after lowercasing, such as "A" and "a", no
                                // character differs and comparison moves on to the next part.
                                for ((ch1, ch2) in v1.zip(v2)) {
                                    if (ch1 != ch2) {
                                        return ch1.compareTo(ch2)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return 0
        }

        // function to split a version part into its digits and its non-digit suffix
        private fun splitVersion(version: String): Pair<String, String>? {
            var digits = ""
            var suffix = ""
            // Digits are gathered from anywhere in the part, so "1a2" splits into "12" and "a".
            for (char in version) {
                if (char.isDigit()) {
                    digits += char
                } else {
                    suffix += char
                }
            }
            if (digits.isEmpty()) {
                return null
            }
            return digits to suffix
        }


    }
}
