package com.eltenix.analytics.unrealwrapper;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public interface IGetterInt {
    /**
     * Primitive int, so unlike the boxed getters null never arrives.
     */
    void onResult(int value);


}
