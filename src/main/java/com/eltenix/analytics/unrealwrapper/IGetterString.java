package com.eltenix.analytics.unrealwrapper;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public interface IGetterString {
    /**
     * value is a plain String reference and may be null.
     */
    void onResult(String value);


}
