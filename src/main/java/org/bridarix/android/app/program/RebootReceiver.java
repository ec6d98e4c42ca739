/*
 * Logs every broadcast it receives, and adds a banner log when the action equals the
 * boot-completed action, compared without regard to case; it takes no other action.
 */
package org.bridarix.android.app.program;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RebootReceiver extends BroadcastReceiver {
    private static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED" ;
    private static final String TAG = RebootReceiver.class.getSimpleName();

    Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();
        Log.w(TAG, "onReceive");
        // A non-matching action, such as any other system broadcast, leaves only the single
        // onReceive log line.
        if(action.equalsIgnoreCase(BOOT_ACTION)){
            Log.w(TAG, "----------------------");
            Log.w(TAG, "REBOOT_INTENT_RECEIVED");
            Log.w(TAG, "----------------------");
        }
    }
}
