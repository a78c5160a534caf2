/*
 * Starts GeoService on any broadcast it receives, discarding start failures; GeoService sends
 * "RESTARTGEOSERVICE" from onDestroy, which this receiver can use to start it again.
 */
package com.melsazo.cs.geo2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            context.startService(new Intent(context, GeoService.class));
        }catch (Exception e){ }
    }

}
