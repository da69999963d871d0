/*
 * Mutable holder of messaging categories whose list starts empty and can be replaced.
 */
package com.eltenix.analytics.internal.modues.messaging.objects

internal class MessagingCategoryList {
    var items = arrayListOf<MessagingCategory>()
}
