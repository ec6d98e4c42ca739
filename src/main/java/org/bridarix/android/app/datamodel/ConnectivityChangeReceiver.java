package org.bridarix.android.app.datamodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands connectivity changes to DataManager, which loads the data once a network is there.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "CONNECTIVITY_RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "connectivity changed");
        DataManager.getInstance(context).onEvent();
    }
}
