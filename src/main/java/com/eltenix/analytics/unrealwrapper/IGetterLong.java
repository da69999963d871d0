package com.eltenix.analytics.unrealwrapper;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public interface IGetterLong {
    /**
     * Boxed Long, so null can arrive as well as a number.
     */
    void onResult(Long value);


}
