package com.eltenix.analytics.unrealwrapper;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public interface IGetterObject {
    /**
     * Any object or null may arrive; receivers must check the runtime type.
     */
    void onResult(Object value);


}
