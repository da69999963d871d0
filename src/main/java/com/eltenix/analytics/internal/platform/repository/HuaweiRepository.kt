/*
 * Creates one Huawei client per repository instance from the given context.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.huawei.Huawei

internal class HuaweiRepository(context: Context) {
    val huawei = Huawei(context)
}
