/*
 * Posts a notification when an alarm broadcast arrives. The title comes from the intent's "title"
 * extra, and the text is the "subtitle" extra plus a fixed suffix. The event ID is used as the
 * notification ID, so reminders for different events stack rather than replace one another.
 */
package org.bridarix.android.app.program;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.bridarix.android.app.R;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    NotificationManager mNotificationManager;
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG , "onReceive");

        // Without an "eventID" extra, a random ID from 0 to 9999 is used; for example,
        // Math.random() returning 0.4213 gives 4213.
        int eventID = intent.getIntExtra("eventID",(int)(Math.random()*10000));
        String mTitle = intent.getStringExtra("title");
        String mSubtitle = intent.getStringExtra("subtitle");

        // Auto-cancel removes the notification when tapped, and DEFAULT_ALL applies the system
        // sound, vibration and lights.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(mTitle)
                        .setContentText(mSubtitle + " " + "\u010D" + "ez 3 ure")
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // mId in form of eventID allows that each notification is displayed separately
        mNotificationManager.notify(eventID, mBuilder.build());
    }

}
