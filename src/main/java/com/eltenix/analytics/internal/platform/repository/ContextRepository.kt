/*
 * Holds the Context used for the Google advertising id lookup.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context

internal class ContextRepository(val context: Context)
