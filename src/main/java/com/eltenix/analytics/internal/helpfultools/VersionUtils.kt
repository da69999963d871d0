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

            val dif = v1Parts.size - v2Parts.size
            if (dif == 0) {
                return compareParts(v1Parts, v2Parts)
            } else {
                // pad the shorter version with zero parts
                val list = mutableListOf<String>()
                for (i in 0 until abs(dif)) {
                    list.add("0")
                }

                if (dif > 0) {
                    v2Parts.addAll(list)
                } else {
                    v1Parts.addAll(list)
                }

                return compareParts(v1Parts, v2Parts)
            }
        }

        private fun compareParts(v1Parts: List<String>, v2Parts: List<String>): Int? {
            for ((part1, part2) in v1Parts.zip(v2Parts)) {
                if (part1 != part2) {
                    // Split into digit and non-digit characters
                    val (v1Major, v1Minor) = splitVersion(part1) ?: return null
                    val (v2Major, v2Minor) = splitVersion(part2) ?: return null

                    if (v1Major.toInt() != v2Major.toInt()) {
                        return v1Major.toInt().compareTo(v2Major.toInt())
                    }

                    if (v1Minor != v2Minor) {
                        when {
                            v1Minor.isEmpty() -> return -1  // Empty string < alphabetic string
                            v2Minor.isEmpty() -> return 1   // Alphabetic string > empty string
                            else -> {
                                var v1 = v1Minor.lowercase(Locale.ROOT)
                                var v2 = v2Minor.lowercase(Locale.ROOT)

                                val dif = v1.length - v2.length
                                if (dif != 0) {
                                    var temp = ""
                                    for (i in 0 until abs(dif)) {
                                        temp += "0"
                                    }
                                    if (dif > 0) {
                                        v2 += temp
                                    } else {
                                        v1 += temp
                                    }
                                }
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
            var buildVersion = ""
            var patchVersion = ""
            for (char in version) {
                if (char.isDigit()) {
                    buildVersion += char
                } else {
                    patchVersion += char
                }
            }
            if (buildVersion.isEmpty()) {
                return null
            }
            return buildVersion to patchVersion
        }


    }
}
