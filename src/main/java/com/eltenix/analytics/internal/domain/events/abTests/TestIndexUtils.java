/*
 * Holds the values 1 to 9 and derives from them a value minus one or a copy of the first n values.
 */
package com.eltenix.analytics.internal.domain.events.abTests;

public final class TestIndexUtils {
    public static final int[] sequence = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    
    static public int minusOne(int val) {
        // With val 0, throw null raises a NullPointerException.
        if (val == 0) throw null;
        return val - 1;
    }
    
    static public int[] copyPrefix(int n) {
        int[] dst = new int[n];
        // n must lie in 0 to 9; copyPrefix(3) gives {1, 2, 3}, and n above 9 makes arraycopy
        // throw.
        System.arraycopy(sequence, 0, dst, 0, n);
        return dst;
    }
}
