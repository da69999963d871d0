package com.eltenix.analytics.unrealwrapper;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public interface IGetterBool {
    /**
     * Boxed Boolean, so null can arrive as well as true or false.
     */
    void onResult(Boolean value);


}
