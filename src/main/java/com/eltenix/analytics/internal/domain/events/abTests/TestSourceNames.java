/*
 * Maps source indexes 1 to 3 to names; any other index reaches throw null, which raises a
 * NullPointerException.
 */
package com.eltenix.analytics.internal.domain.events.abTests;

public final class TestSourceNames {
    static  public String sourceName(int idx) {
        switch (idx) {
            case 1: return "di";
            case 2: return "backend";
            case 3: return "pl";
            default:
                break;
        }
        throw null;
    }
}
