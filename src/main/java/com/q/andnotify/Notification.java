/*
 * Schedules a notification by saving its parameters to the package's ".prefs" preferences and
 * setting a one-shot wake-up alarm that broadcasts them to ShowNotification. The boot receiver
 * reads that saved copy to reschedule, and ShowNotification later rewrites the count in it.
 */
package com.q.andnotify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class Notification {

    private Context context;

    private PendingIntent pendingIntent;
    private String packName = "";

    public Notification(Context con) {
        this.context = con;
        packName = context.getPackageName();

        Log.wtf("pack", "Notification: " + packName);
    }

    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the context and the preferences name prefix that Notify uses.
     */
    public void setRebootContext(Context context, String packName) {
        this.context = context;
        this.packName = packName;
    }

    /**
     * The first alarm fires time seconds from now, so time 10 shows the notification about ten
     * seconds later. The interval value is passed along as the delay in milliseconds between later
     * repeats.
     */
    public void Notify(int nid, String title, String content, int time, long interval, int count) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, time);


        SharedPreferences sharedPref =
                context.getSharedPreferences(packName + ".prefs",
                        Context.MODE_PRIVATE);

        int sp = sharedPref.getInt("count", -1);
        Log.wtf("testpref", "testpref " + sp);

        // commit writes synchronously, so the values are stored before the alarm is set.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("nid", nid);
        editor.putString("title", title);
        editor.putString("content", content);
        editor.putInt("time", time);
        editor.putLong("interval", interval);
        editor.putInt("count", count);
        editor.commit();


        Intent myIntent = new Intent(context, ShowNotification.class);
        myIntent.putExtra("nid", nid);
        myIntent.putExtra("title", title);
        myIntent.putExtra("content", content);
        myIntent.putExtra("interval", interval);
        myIntent.putExtra("count", count);
        // The request code is nid and the flag is FLAG_UPDATE_CURRENT. A later call with the same
        // nid therefore updates this PendingIntent's extras, and setting it again replaces the
        // earlier alarm.
        pendingIntent = PendingIntent.getBroadcast(context, nid, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get the AlarmManager Service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fire the alarm once, "time" seconds from now
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

}
