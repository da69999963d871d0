package com.eltenix.analytics.unrealwrapper;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public interface IGetterDouble {
    /**
     * Boxed Double, so null can arrive as well as a number.
     */
    void onResult(Double value);


}
