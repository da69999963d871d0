/*
 * Logs a debug message and then initializes the Play Games SDK with the given context.
 */
package com.evrivel.unreal;

import android.content.Context;

import com.google.android.gms.games.PlayGamesSdk;

public class GooglePlayGamesWrapper {
    public static Logger logger = new Logger("UE", "GooglePlayGamesWrapper");

    public static void initialize(Context context) {
        logger.debug("Initializing");
        PlayGamesSdk.initialize(context);
    }
}
