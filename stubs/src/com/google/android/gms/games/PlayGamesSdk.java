// Stand-in for com.google.android.gms.games.PlayGamesSdk from the Google Play Games services
// library. This build has no Play Games services, so initialize does nothing.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        // Nothing to start without Play Games services.
    }
}
