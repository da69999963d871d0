package com.eltenix.analytics.internal.platform.repository.android

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Size
import android.view.Display
import java.net.NetworkInterface
import java.security.MessageDigest

/**
 * Device facts that need a Context. Each call reads the system afresh.
 */
internal class DeviceInfo(val context: Context) {

    fun isTv(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun isWearable(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)

    /**
     * True when the device has a telephony radio.
     */
    fun isPhone(): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return false
        return telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_NONE
    }

    fun isDesktop(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_PC)

    /**
     * Settings.Secure.ANDROID_ID, or null when it can't be read.
     */
    fun getAndroidId(): String? {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The wlan0 hardware address as "AA:BB:…", or null when there is none.
     */
    fun getDeviceMACAddress(): String? {
        return try {
            val wlan = NetworkInterface.getNetworkInterfaces()?.toList()
                ?.firstOrNull { it.name.equals("wlan0", ignoreCase = true) }
            val address = wlan?.hardwareAddress
            if (address == null || address.isEmpty()) null
            else address.joinToString(":") { String.format("%02X", it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The SHA-1 of the android id as lowercase hex, or null without an android id.
     */
    fun getOdinHash(): String? {
        val androidId = getAndroidId() ?: return null
        return try {
            MessageDigest.getInstance("SHA-1")
                .digest(androidId.toByteArray(Charsets.UTF_8))
                .joinToString("") { String.format("%02x", it) }
        } catch (e: Exception) {
            null
        }
    }

    fun getUserAgent(): String = System.getProperty("http.agent") ?: ""

    /**
     * The default display's full size in pixels; the app's display metrics when it can't be read.
     */
    fun getScreenSize(): Size {
        try {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
            if (display != null) {
                val metrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                display.getRealMetrics(metrics)
                if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
                    return Size(metrics.widthPixels, metrics.heightPixels)
                }
            }
        } catch (e: Exception) {
            // Falls back to the resources' metrics below.
        }
        val metrics = context.resources.displayMetrics
        return Size(metrics.widthPixels, metrics.heightPixels)
    }
}
