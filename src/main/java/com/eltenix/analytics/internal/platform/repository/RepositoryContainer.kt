/*
 * Creates each platform repository from one Context the first time it is read and returns that
 * same instance afterwards. PUBLICATION mode lets several threads run an initializer at once, but
 * only the first stored value is kept and returned to all of them, so constructors here may run
 * more than once during a race.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.repository.android.AppInfo
import com.eltenix.analytics.internal.platform.repository.android.DeviceInfo
import com.eltenix.analytics.internal.platform.repository.android.DeviceManufacturer
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerConnector
import com.eltenix.analytics.internal.platform.repository.utils.UdidProvider

/**
 * Контейнер репозиториев SDK. Хранит ленивые ссылки на репозитории платформы.
 */
internal class RepositoryContainer(val context: Context) {

    val applicationRepository: ApplicationRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ApplicationRepository(AppInfo(context))
    }

    val deviceRepository: DeviceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DeviceRepository(
            DeviceManufacturer(),
            DeviceInfo(context),
            UdidProvider()
        )
    }

    val contextRepository: ContextRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { ContextRepository(context) }

    /**
     * The repository keeps this connector, so all referrer requests through one container share a
     * single connector and listener.
     */
    val installReferrerRepository: InstallReferrerRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        InstallReferrerRepository(
            InstallReferrerConnector(context)
        )
    }

    /**
     * HuaweiRepository builds its Huawei client in its constructor, so that client is created when
     * this property is first read.
     */
    val huaweiRepository: HuaweiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HuaweiRepository(context)
    }
}
