// Stand-in for com.evrivel.unreal.Logger, the Unreal engine's Android log helper. Not shipped:
// the engine brings its own. This one writes to android.util.Log.
package com.evrivel.unreal;

import android.util.Log;

public class Logger {
    private final String tag;
    private final String subTag;

    public Logger(String tag, String subTag) {
        this.tag = tag;
        this.subTag = subTag;
    }

    public void debug(String message) {
        Log.d(tag, subTag + ": " + message);
    }
}
