/*
 * Posts the notification when the scheduled alarm fires, then decides whether to repeat it. Each
 * firing lowers the count carried in the intent by one and stores it in the package's ".prefs"
 * preferences for the boot receiver. If the count is still zero or more, it sets a new alarm
 * interval milliseconds later with the updated intent. Tapping the notification opens the app's
 * launch intent.
 */
package com.q.andnotify;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

// Notification show class
public class ShowNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context con, Intent intent) {
        Log.wtf("test", "test");

        int nid = intent.getIntExtra("nid", 0);
        String packName = con.getPackageName();
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");

        // Create Notification Manager
        NotificationManager mNotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        // The package name serves as the only channel ID, so every notification from this package
        // uses one channel.
        String NOTIFICATION_CHANNEL_ID = packName;

        // Prepare intent which is triggered if the notification is selected
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.Notification.Builder mBuilder =
                    new android.app.Notification.Builder(con, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(con.getApplicationInfo().icon)
                            .setContentTitle(title)
                            .setContentText(content).setContentIntent(PendingIntent.getActivity(con, nid,
                                    con.getPackageManager().getLaunchIntentForPackage(packName), PendingIntent.FLAG_CANCEL_CURRENT));

            // The user-visible name of the channel.
            CharSequence name = "All notifications";
            // The user-visible description of the channel.
            String description = "All notifications will be shown here.";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);

            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            mNotificationManager.createNotificationChannel(mChannel);
            // Posting with nid as the ID replaces an earlier notification with the same nid
            // instead of adding another.
            mNotificationManager.notify(nid, mBuilder.build());
        } else {

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(con)
                    .setSmallIcon(con.getApplicationInfo().icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setOngoing(false)
                    .setContentIntent(PendingIntent.getActivity(con, nid,
                            con.getPackageManager().getLaunchIntentForPackage(packName),
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setAutoCancel(true);


            mNotificationManager.notify(nid, mBuilder.build());
        }

        SharedPreferences sharedPref =
                con.getSharedPreferences(packName + ".prefs",
                        Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Scheduling with count 2 gives three notifications: the count goes 2 to 1, then 1 to 0,
        // then 0 to -1, and only the last step stops the repeats. A missing extra defaults to -1
        // and becomes -2, which also stops them.
        int count = intent.getIntExtra("count", -1);
        count--;
        editor.putInt("count", count);
        editor.commit();
        // The lowered count is put back into the received intent so that the PendingIntent built
        // from it below carries the new value into the next firing.
        intent.putExtra("count", count);


        Log.wtf("count", count + "");


        if (count < 0) {
            Log.wtf("count2", "ok");
            AlarmManager alarmManager = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
            // This uses the same request code nid and the same target class as
            // Notification.Notify, so it matches the PendingIntent that was scheduled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(con, nid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        } else {

            AlarmManager alarmManager = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
            // FLAG_UPDATE_CURRENT overwrites the stored extras with this intent's extras,
            // including the lowered count. A missing interval extra gives a delay of 0.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(con, nid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intent.getLongExtra("interval", 0L), pendingIntent);
        }
    }

}
