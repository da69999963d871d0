/*
 * Sealed base shared by the table objects; it declares no members.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal sealed class SqlTable
