/*
 * On every broadcast it receives, records that cellular use is allowed by storing AllowCellular =
 * 1 in private preferences.
 */
package com.evrivel.unreal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CellularReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("CellularNetworkPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AllowCellular", 1);
        // commit writes synchronously, so the flag is saved before onReceive returns.
        editor.commit();
    }
}
