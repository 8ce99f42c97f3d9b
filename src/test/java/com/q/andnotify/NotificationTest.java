/*
 * Tests for Notification on a Robolectric device: Notify must store the schedule in a
 * package-named prefs file and arm exactly one RTC_WAKEUP alarm that carries the same values. Each
 * fired alarm must post the notification on a high-importance channel, lower the saved count and
 * arm the next repeat until the count runs out. A boot broadcast must arm the schedule again from
 * preferences, and showMessage must show a short toast. Alarms are taken from the shadow alarm
 * manager and sent by hand, and the main looper is idled so the receivers run before the asserts.
 */
package com.q.andnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow lists every posted notification and channel, while the real manager is kept for
     * cancel.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * The app's schedule lives in a file named after a package name plus ".prefs", so a test can
     * point it at another name.
     */
    private SharedPreferences prefs(String packName) {
        return context.getSharedPreferences(packName + ".prefs", Context.MODE_PRIVATE);
    }

    private Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Allows for the time Notify takes: with before 1000 and delay 30000 the trigger must lie
     * between 31000 and the current time plus 30000.
     */
    private void assertDue(ScheduledAlarm alarm, long before, long delay) {
        assertTrue(alarm.triggerAtTime >= before + delay
                && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notifySavesTheScheduleAndArmsOneAlarm() {
        long before = System.currentTimeMillis();
        // The arguments are the id, title, text, delay in seconds (30 becomes 30000 ms below),
        // interval in ms and repeat count.
        new Notification(context).Notify(7, "Title", "Text", 30, 5000L, 2);

        SharedPreferences saved = prefs(context.getPackageName());
        assertEquals(7, saved.getInt("nid", 0));
        assertEquals("Title", saved.getString("title", ""));
        assertEquals("Text", saved.getString("content", ""));
        assertEquals(30, saved.getInt("time", 0));
        assertEquals(5000L, saved.getLong("interval", 0));
        assertEquals(2, saved.getInt("count", 0));

        List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        ScheduledAlarm alarm = armed.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertDue(alarm, before, 30000L);
        Intent intent = intentOf(alarm);
        assertEquals(ShowNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("nid", 0));
        assertEquals("Title", intent.getStringExtra("title"));
        assertEquals("Text", intent.getStringExtra("content"));
        assertEquals(5000L, intent.getLongExtra("interval", 0));
        assertEquals(2, intent.getIntExtra("count", 0));

        // Calling Notify again with the same id must replace the armed alarm instead of adding a
        // second one.
        new Notification(context).Notify(7, "New", "Other", 30, 5000L, 4);
        armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        assertEquals("New", intentOf(armed.get(0)).getStringExtra("title"));
        assertEquals(4, intentOf(armed.get(0)).getIntExtra("count", 0));

        Notification rebooted = new Notification(context);
        // After setRebootContext with "x", the schedule must be written to "x.prefs" rather than
        // the package's file.
        rebooted.setRebootContext(context, "x");
        rebooted.Notify(8, "Elsewhere", "Text", 30, 5000L, 1);
        assertEquals("Elsewhere", prefs("x").getString("title", ""));
    }

    @Test
    public void eachAlarmShowsTheNotificationAndRearmsUntilTheCountRunsOut() throws Exception {
        new Notification(context).Notify(7, "Title", "Text", 30, 5000L, 2);

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long before = System.currentTimeMillis();
        fire(alarm);

        android.app.Notification shown = notifications.getNotification(7);
        assertEquals("Title", shown.extras.getString("android.title"));
        assertEquals("Text", shown.extras.getString("android.text"));
        assertEquals(context.getPackageName(), shown.getChannelId());
        NotificationChannel channel = (NotificationChannel) notifications.getNotificationChannels().get(0);
        assertEquals("All notifications", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // One show uses one repeat, so the saved count drops from 2 to 1.
        assertEquals(1, prefs(context.getPackageName()).getInt("count", -9));

        alarm = alarms.getNextScheduledAlarm();
        // The repeat is timed from when the alarm fired and not from the first delay.
        assertDue(alarm, before, 5000L);
        assertEquals(1, intentOf(alarm).getIntExtra("count", -9));

        int shows = 1;
        // The cap of 4 stops the loop if the app keeps arming alarms forever, and cancelling id 7
        // first means the notification found afterwards was posted by this fire.
        for (; alarm != null && shows < 4; alarm = alarms.getNextScheduledAlarm()) {
            manager.cancel(7);
            fire(alarm);
            assertEquals("Title", notifications.getNotification(7).extras.getString("android.title"));
            shows++;
        }
        // The first show plus 2 repeats gives 3; the count goes 2, 1, 0, -1, and at -1 no alarm is
        // armed.
        assertEquals(3, shows);
        assertEquals(-1, prefs(context.getPackageName()).getInt("count", -9));
    }

    private void boot(String action) {
        context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootRearmsTheSavedScheduleUntilItsLastRepeat() throws Exception {
        boot("android.intent.action.BOOT_COMPLETED");
        // With nothing saved, a boot arms no alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        new Notification(context).Notify(7, "Title", "Text", 30, 5000L, 2);
        for (String action : new String[] {"android.intent.action.BOOT_COMPLETED",
                "android.intent.action.QUICKBOOT_POWERON"}) {
            // Removes the alarm already armed, so the peek below sees only the alarm this boot
            // armed.
            alarms.getNextScheduledAlarm();
            long before = System.currentTimeMillis();
            boot(action);
            ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // Both boot actions arm the full schedule again: the 30 second delay and the saved
            // count of 2.
            assertDue(alarm, before, 30000L);
            assertEquals("Title", intentOf(alarm).getStringExtra("title"));
            assertEquals(2, intentOf(alarm).getIntExtra("count", 0));
        }

        // The one armed alarm plus two repeats use up the count, so the third fire arms nothing.
        for (int shows = 0; shows < 3; shows++) {
            fire(alarms.getNextScheduledAlarm());
        }
        boot("android.intent.action.BOOT_COMPLETED");
        // Once the count is used up, a boot arms nothing more.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void showMessageShowsAShortToast() {
        new Notification(context).showMessage("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
