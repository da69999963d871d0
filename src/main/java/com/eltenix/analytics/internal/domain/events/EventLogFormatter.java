package com.eltenix.analytics.internal.domain.events;

/**
 * Utility class for formatting event logs.
 */
public final class EventLogFormatter {

    /**
     * Appends long value to buffer with a separator and returns a new StringBuilder.
     * This handles the common pattern of long value + separator + buffer append.
     */
    public static StringBuilder appendLongToBuffer(StringBuilder builder, long value, char separator, StringBuffer buffer) {
        builder.append(value).append(separator);
        buffer.append(builder.toString());
        // Example: value 42 with ',' appends "42," to buffer; the returned builder is new and
        // empty.
        return new StringBuilder();
    }
}
