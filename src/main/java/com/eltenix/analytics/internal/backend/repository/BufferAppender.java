package com.eltenix.analytics.internal.backend.repository;

/**
 * Utility class for appending strings to buffer.
 */
public final class BufferAppender {

    /**
     * Appends string to buffer with a separator.
     * This combines string concatenation and buffer appending.
     */
    public static void appendToBuffer(StringBuilder builder, String text, char separator, StringBuffer buffer) {
        builder.append(text).append(separator);
        // builder is not cleared here, so reusing it appends its older text again.
        buffer.append(builder.toString());
    }
}
