package com.eltenix.analytics.unrealwrapper;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public interface IGetterVoid {
    /**
     * Signals completion only; no data is passed back.
     */
    void onResult();


}
