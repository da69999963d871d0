package com.eltenix.analytics.internal.platform.repository.android

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

/**
 * The installed app's facts, read from the PackageManager on each call.
 */
internal class AppInfo(private val context: Context) {

    /**
     * versionName, or "" when it is unset or the package can't be read.
     */
    fun getAppVersion(): String = packageInfo()?.versionName ?: ""

    fun getAppBundleId(): String = context.packageName

    /**
     * The version code as text (longVersionCode from API 28), or null when the package can't be
     * read.
     */
    fun getAppBuild(): String? {
        val info = packageInfo() ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toString()
        }
    }

    /**
     * The installing package (e.g. "com.android.vending"), or "" when unknown.
     */
    fun getAppInstaller(): String {
        return try {
            val packageManager = context.packageManager
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(context.packageName)
            }
            installer ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun packageInfo(): PackageInfo? {
        return try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            null
        }
    }
}
