/*
 * Drives Notification through one reminder under Robolectric and prints what the simulated device
 * does: the toast, each shown notification with the count left in preferences, and the alarm armed
 * again after a restart. Alarms never go off by themselves here; each is taken from the shadow
 * alarm manager and sent by hand. The main looper is idled after every send or broadcast so the
 * queued receivers run before anything is read back.
 */
package com.q.andnotify;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** Example run, not a test: the app's calls and the device's part, printed. Run with mvn -q test -Dtest=Example. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /**
     * Reads the repeat count kept in the package-named prefs file; -1 is also the default when the
     * key is absent, so the printout cannot tell a missing key from a stored -1.
     */
    private int savedCount() {
        return context.getSharedPreferences(context.getPackageName() + ".prefs", Context.MODE_PRIVATE)
                .getInt("count", -1);
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // Sending the PendingIntent only queues the broadcast, and idling the looper is what runs
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // The nid extra in the alarm's own intent picks which posted notification to look up.
        int nid = shadowOf(alarm.operation).getSavedIntent().getIntExtra("nid", 0);
        android.app.Notification shown = shadowOf((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(nid);
        System.out.println("shown: id " + nid + ", title " + shown.extras.get("android.title")
                + ", text " + shown.extras.get("android.text") + ", channel " + shown.getChannelId()
                + "; saved count " + savedCount());
    }

    @Test
    public void run() throws Exception {
        // The app: a notification 10 seconds from now, repeated twice a minute apart, and a toast.
        Notification notification = new Notification(context);
        // Id 1, a 10 second delay, a 60000 ms interval and 2 repeats.
        notification.Notify(1, "Reminder", "Time for a break", 10, 60000L, 2);
        notification.showMessage("Reminder set");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // The device: the first alarm goes off, then it restarts and loses its alarms.
        fire(alarms.getNextScheduledAlarm());
        // Each getNextScheduledAlarm call removes the alarm it returns, so looping until null
        // empties the schedule the way a restart would.
        while (alarms.getNextScheduledAlarm() != null) { }
        context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
        // Adding 500 before the division rounds to the nearest second, so 9600 ms left prints as
        // 10 s.
        System.out.println("armed after restart: "
                + (armed.triggerAtTime - System.currentTimeMillis() + 500) / 1000 + " s ahead, count "
                + shadowOf(armed.operation).getSavedIntent().getIntExtra("count", -1));

        ScheduledAlarm alarm;
        // Each fire may arm the next repeat, so this loop ends only when the app stops arming
        // alarms.
        while ((alarm = alarms.getNextScheduledAlarm()) != null) {
            fire(alarm);
        }
    }
}
