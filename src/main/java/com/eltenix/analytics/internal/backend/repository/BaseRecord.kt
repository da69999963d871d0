/*
 * Declares a sealed base type with no members, so its subclasses form a closed set.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class BaseRecord
