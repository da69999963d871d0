/*
 * Wraps a version string in a value type with structural equality.
 */
package com.eltenix.analytics.internal.helpfultools

data class Version(val version: String)
