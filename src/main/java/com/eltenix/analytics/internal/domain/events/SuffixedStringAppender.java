package com.eltenix.analytics.internal.domain.events;

/**
 * Utility class for appending suffixed strings to buffer.
 * This handles the pattern of appending a string followed by a separator, then starting anew with a suffix string.
 */
public final class SuffixedStringAppender {

    /**
     * Appends string to buffer with separator, then starts new StringBuilder with suffix.
     */
    public static StringBuilder appendToBufferAndStartNew(StringBuilder builder, String text, char separator, StringBuffer buffer, String suffixString) {
        builder.append(text).append(separator);
        buffer.append(builder.toString());
        // Example: text "a", separator ';', suffix "x" appends "a;" to buffer and returns a builder
        // holding "x".
        return new StringBuilder().append(suffixString);
    }
}
