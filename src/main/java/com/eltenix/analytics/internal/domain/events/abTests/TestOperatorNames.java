/*
 * Maps operator codes 1 to 9 to their text, for example 3 to "<" and 9 to "boolean".
 */
package com.eltenix.analytics.internal.domain.events.abTests;

public final class TestOperatorNames {
    static public String operatorName(int op) {
    switch (op) {
      case 1: return "IN";
      case 2: return "NOT IN";
      case 3: return "<";
      case 4: return ">";
      case 5: return "==";
      case 6: return "!=";
      case 7: return ">=";
      case 8: return "<=";
      case 9: return "boolean";
      default:
        break;
    }
    // Any code outside 1 to 9 ends here, where throw null raises a NullPointerException.
    throw null;
  }
}
