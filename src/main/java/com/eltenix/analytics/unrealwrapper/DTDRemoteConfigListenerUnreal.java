package com.eltenix.analytics.unrealwrapper;

/**
 * A class that can route data from Unreal C++ code to the sdk class
 */
public interface DTDRemoteConfigListenerUnreal {
    /**
     * Configs arrive as int codes rather than SDK objects.
     */
    void onReceived(int config);
    void onChanged(int config, String info);
    void onPrepareToChange();
}
