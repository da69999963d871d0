/*
 * Builds the platform snapshots the analytics code reports from the repositories in a shared
 * RepositoryContainer: app data, device constants, screen resolution, advertising id and Huawei
 * token. Each property is a default synchronized lazy, so its repository calls run on first read
 * and the result is reused for the life of this gateway instance. If an initializer throws,
 * nothing is cached and the next read runs it again. Device type and resolution each call
 * calculateDiagonalInches on their own.
 */
package com.eltenix.analytics.internal.platform.gateway

import android.os.Build
import com.eltenix.analytics.internal.domain.events.abTests.DeviceTypeMapper
import com.eltenix.analytics.internal.modues.analytics.SdkInfo
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.platform.HuaweiTokenData
import com.eltenix.analytics.internal.platform.repository.RepositoryContainer
import com.eltenix.analytics.internal.platform.repository.utils.RootDetector
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Доступ к данным платформы (application / device / advertising / huawei).
 * Содержит ленивые геттеры с кешированием.
 */
internal class PlatformDataGateway(val repositories: RepositoryContainer) {

    /**
     * Mixes values read from the app with fixed ones; SdkInfo.version, 1L and "Unreal" are passed
     * through as they stand.
     */
    val applicationData: ApplicationData by lazy {
        val app = repositories.applicationRepository.androidApplication
        ApplicationData(
            app.getAppVersion(),
            app.getAppBundleId(),
            app.getAppBuild(),
            app.getAppInstaller(),
            SdkInfo.version,
            1L,
            "Unreal",
        )
    }

    val deviceConstants: DeviceConstants by lazy {
        val device = repositories.deviceRepository
        val info = device.androidContextAPI
        // Тип устройства: сначала по признакам платформы, затем по диагонали экрана
        val deviceType = when {
            // Platform flags win over screen size and are tested in this order, so a device
            // reporting both TV and phone gets 7.
            info.isTv() -> 7
            info.isWearable() -> 5
            info.isPhone() -> 2
            info.isDesktop() -> 6
            else -> {
                val diagonal = device.calculateDiagonalInches()
                // Upper bounds are inclusive: 2.0 gives 5, 7.0 gives 2, 20.0 gives 3, and anything
                // larger gives 6. A NaN diagonal fails every test and also falls to 6.
                when {
                    // Exact zero appears when the rounded diagonal is under 0.005 inch, for
                    // example a 0x0 screen size.
                    diagonal == 0.0 -> 1
                    diagonal > 0.0 && diagonal <= 2.0 -> 5
                    diagonal > 2.0 && diagonal <= 7.0 -> 2
                    diagonal > 7.0 && diagonal <= 20.0 -> 3
                    else -> 6
                }
            }
        }
        // The UUID is drawn once per gateway instance, so a new gateway yields a new value. The
        // time zone offset is taken at the current instant, so it includes daylight saving, and is
        // cut from milliseconds to seconds: UTC+3 gives 10800.
        DeviceConstants(
            info.getAndroidId(),
            Build.VERSION.RELEASE,
            UUID.randomUUID().toString(),
            RootDetector.checks.isRooted(),
            Locale.getDefault().language,
            info.getDeviceMACAddress(),
            device.androidConstants.getManufacturer(),
            Build.MODEL,
            info.getOdinHash(),
            "Android",
            TimeZone.getDefault().getOffset(java.util.Date().time) / 1000,
            info.getUserAgent(),
            DeviceTypeMapper.toCode(deviceType),
        )
    }

    val deviceResolution: DeviceResolution by lazy {
        val info = repositories.deviceRepository.androidContextAPI
        val size = info.getScreenSize()
        // A density of 2.75 gives 440, with toInt dropping any fraction; the longer side always
        // comes first, so a 1080x2400 screen is reported as 2400x1080.
        DeviceResolution(
            (info.context.resources.displayMetrics.density * 160.0f).toInt(), //density to dpi
            repositories.deviceRepository.calculateDiagonalInches(),
            "${max(size.width, size.height)}x${min(size.width, size.height)}",
        )
    }

    val advertisingIdResult: GoogleAdvertisingIdResult by lazy {
        val api = repositories.contextRepository
        val result = GoogleAdvertising(api.context).getAdvertisingId()
        // The when is the lazy's value, so it must cover every AdvertisingData subtype; an
        // ExceptionData result is cached like a success and not fetched again for this gateway.
        when (result) {
            is AdvertisingData.GoogleAdvertisingId -> GoogleAdvertisingIdResult.AdvertisingId(
                result.token,
                result.isLimitAdTrackingEnabled,
            )
            is AdvertisingData.ExceptionData -> GoogleAdvertisingIdResult.ExceptionData(
                result.message,
            )
        }
    }

    val huaweiTokenData: HuaweiTokenData by lazy {
        // Token id, tracking flag and any reported exception are copied as they are and cached, so
        // a failed token is not requested again while this gateway lives.
        val token = repositories.huaweiRepository.huawei.getToken()
        HuaweiTokenData(
            token.tokenId,
            token.isLimitAdTrackingEnabled,
            token.exception,
        )
    }
}
