package com.eltenix.analytics.unrealwrapper;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public interface IGetterIntAndString {
    /**
     * key is a plain int; info is a String and may be null.
     */
    void onResult(int key, String info);


}
