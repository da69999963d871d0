/*
 * Reports whether the device appears rooted. isRooted checks the build tags for test-keys first,
 * then looks for an su file in fixed system paths, then runs which su. It stops at the first check
 * that returns true. The shared checks instance holds no state, so its methods can be called in
 * any order.
 */
package com.eltenix.analytics.internal.platform.repository.utils

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

object RootDetector {

    /**
     * Each call recomputes its answer from scratch; hasWhichSu starts a new process every time.
     */
    val checks: RootChecks = RootChecks()

    class RootChecks {
        fun hasSuBinary(): Boolean {
            val su = "su"
            val locations = arrayOf(
                "/sbin/$su",
                "/system/bin/$su",
                "/system/xbin/$su",
                "/data/local/xbin/$su",
                "/data/local/bin/$su",
                "/system/sd/xbin/$su",
                "/system/bin/failsafe/$su",
                "/data/local/$su"
            )

            try {
                for (location in locations) {
                    // Only existence counts: the file is never opened or run.
                    if (File(location).exists())
                        return true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return false
        }

        fun hasWhichSu(): Boolean {
            val su = "su"
            val chunks = arrayOf("/system/xbin/which", su)
            var proc: Process? = null
            try {
                // Runs the binary at this fixed path with su as its argument; if that binary is
                // absent, exec throws and the method returns false before anything is read.
                proc = Runtime.getRuntime().exec(chunks)
            } catch (ignored: Exception) {
                return false
            }

            val result = ArrayList<String>()
            try {
                val reader = BufferedReader(InputStreamReader(proc!!.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    result.add(line!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // destroy also closes the process's streams, and with them the reader.
                proc?.destroy()
            }

            // Rooted only when "which su" printed a path.
            return result.isNotEmpty()
        }

        fun isRooted(): Boolean {
            val buildTags = Build.TAGS
            return try {
                // A null Build.TAGS makes the safe call compare false, so the checks move on to
                // the file lookup.
                if (buildTags?.contains("test-keys") == true) {
                    true
                } else if (hasSuBinary()) {
                    true
                } else if (hasWhichSu()) {
                    true
                } else {
                    return false
                }
            } catch (e: Exception) {
                // Any exception thrown by the checks is reported as not rooted.
                e.printStackTrace()
                false
            }
        }

    }
}
