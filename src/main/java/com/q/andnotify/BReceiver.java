/*
 * Restarts a stored notification schedule after the device boots, because alarms set through
 * AlarmManager do not survive a reboot. On a boot action it reads the last schedule saved in the
 * package's ".prefs" preferences and passes it back to Notification.Notify, which saves it again
 * and sets a fresh alarm.
 */
package com.q.andnotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BReceiver extends BroadcastReceiver {

    private static final String QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON";
    private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.wtf("bootr1", "bootr1");

        // Any other action delivered to this receiver is ignored.
        if (action.equals(BOOT_COMPLETED) || action.equals(QUICKBOOT_POWERON))
        {
            Log.wtf("bootr2", "bootr2");

            String packName = context.getPackageName();
            Log.wtf("pack", packName + "");
            SharedPreferences sharedPref =
                    context.getSharedPreferences(packName + ".prefs",
                            Context.MODE_PRIVATE);

            int nid = sharedPref.getInt("nid", 0);
            String title = sharedPref.getString("title", "");
            String content = sharedPref.getString("content", "");
            int time = sharedPref.getInt("time", -1);
            long interval = sharedPref.getLong("interval", -1);
            int count = sharedPref.getInt("count", -1);

            // A stored count of -1 means the repeats are used up, and it is also the default when
            // nothing was saved, so in both cases nothing is rescheduled.
            if (packName != "" && count > -1)
            {
                Notification n = new Notification(context);
                n.Notify(nid, title, content, time, interval, count);
            }

        }

    }
}
