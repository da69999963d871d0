/*
 * Holds the AppInfo wrapper that application details are read from.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AppInfo

internal class ApplicationRepository(val androidApplication: AppInfo)
