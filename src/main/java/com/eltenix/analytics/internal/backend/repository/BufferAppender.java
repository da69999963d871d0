package com.eltenix.analytics.internal.backend.repository;

/**
 * Utility class for appending strings to buffer.
 */
public final class BufferAppender {

    /**
     * Appends string to buffer with a separator.
     * This combines string concatenation and buffer appending.
     */
    public static void appendToBuffer(StringBuilder b, String str, char separator, StringBuffer buffer) {
        b.append(str).append(separator);
        // b is not cleared here, so reusing it appends its older text again.
        buffer.append(b.toString());
    }
}
