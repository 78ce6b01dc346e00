/*
 * Builds a report of the bridge's last known Adjust ID and advertising ID, using a waiting note
 * for either one that is still empty. It then shows the report as a long toast and writes it to
 * the log.
 */
package com.dallero.demo;

import android.util.Log;
import android.widget.Toast;

/** Shows the current Adjust and advertising IDs in a toast and in the log. */
class DebugInfoRunnable implements Runnable {
    final MegaAdjustBridge bridge;
    DebugInfoRunnable(MegaAdjustBridge bridge){this.bridge=bridge;}
    public void run(){
        String adid = bridge.lastAdid.length()>0 ? bridge.lastAdid : "(waiting for network…)";
        String gpsAdid = bridge.lastGpsAdid.length()>0 ? bridge.lastGpsAdid : "(waiting / no Play Services)";
        String info = "Adjust ID:\n" + adid + "\n\nAdvertising ID:\n" + gpsAdid + "\n\nAlso run: adb logcat -s Adjust";
        Toast.makeText(bridge.activity, info, Toast.LENGTH_LONG).show();
        Log.i("Adjust", "Mega777 debug info ADID=" + adid + " GPS_ADID=" + gpsAdid);
    }
}
