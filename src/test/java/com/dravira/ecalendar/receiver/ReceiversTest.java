/*
 * Robolectric tests of the app's broadcast receivers: boot, time change, time zone change, and a
 * fired reminder alarm. setUp inserts one event two to three hours from now with a 15-minute
 * reminder, and the checks compare the scheduled alarms through helpers of AlarmUtilsTest. As the
 * expected lists show, each event gets a pair of alarms: one under the negated event id at the
 * reminder time and one under the event id at the start. The auto-sync alarm is checked
 * separately, against the time saved in the "Main" preferences or one period from now.
 */
package com.dravira.ecalendar.receiver;

import static com.dravira.ecalendar.AlarmUtilsTest.H;
import static com.dravira.ecalendar.AlarmUtilsTest.M;
import static com.dravira.ecalendar.AlarmUtilsTest.alarms;
import static com.dravira.ecalendar.AlarmUtilsTest.autoSyncAlarm;
import static com.dravira.ecalendar.AlarmUtilsTest.event;
import static com.dravira.ecalendar.AlarmUtilsTest.reminderAlarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.TextView;

import com.dravira.ecalendar.AlarmUtils;
import com.dravira.ecalendar.AlarmUtilsTest;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.EventDetailActivity;
import com.dravira.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    /**
     * now is read once, so expected times are relative to it; rescheduled times are compared
     * within a minute, because they are computed from the clock when the receiver runs.
     */
    private long now, id;

    @Before
    public void setUp() {
        AndroidHost.start();
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        // With now at 0 minutes, this event starts at 120 and ends at 180, and its reminder falls
        // at 105.
        id = event(app, now + 2 * H, now + 3 * H, false, 15);
    }

    @Test
    public void bootArmsRemindersAndRestoresSavedAutoSync() {
        // A saved time that is still in the future is restored exactly after boot.
        app.getSharedPreferences("Main", 0).edit().putLong("autoSync_alarm", now + 5 * H).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidHost.settle();
        // With now at 0 minutes, this expects the alarm -id at 105 and the alarm id at 120.
        assertEquals(alarms(-id, now + 2 * H - 15 * M, id, now + 2 * H), reminderAlarms(app));
        assertEquals(now + 5 * H, autoSyncAlarm(app).triggerAtTime);

        // A saved time already past is rescheduled one period from now
        app.getSharedPreferences("Main", 0).edit().putLong("autoSync_alarm", now - H).commit();
        // A six-hour period, so the past saved time moves to now plus 6 hours.
        AlarmUtilsTest.setAutoSync(app, "always", "6");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidHost.settle();
        assertTrue(Math.abs(autoSyncAlarm(app).triggerAtTime - (now + 6 * H)) < M);
    }

    @Test
    public void timeChangeRearmsAlarms() {
        // With a one-hour period, a time change sets the next auto-sync to now plus 1 hour and
        // arms the same reminder pair again.
        AlarmUtilsTest.setAutoSync(app, "always", "1");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AndroidHost.settle();
        assertEquals(alarms(-id, now + 2 * H - 15 * M, id, now + 2 * H), reminderAlarms(app));
        assertTrue(Math.abs(autoSyncAlarm(app).triggerAtTime - (now + H)) < M);
    }

    @Test
    public void reminderPostsNotificationThatOpensEvent() throws Exception {
        // This event starts in 10 minutes with a 15-minute reminder, so its reminder time is
        // already 5 minutes past.
        long soon = event(app, now + 10 * M, now + H, false, 15);
        AlarmUtils.setReminder(app, soon);
        PendingIntent remind = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The reminder alarm is found by its request code, the negated event id cast to int.
            if (shadowOf(a.operation).getRequestCode() == (int) -soon) remind = a.operation;
        }
        // The pending intent is sent directly instead of waiting for the alarm time.
        remind.send();
        AndroidHost.settle();

        // The notification is posted under the event id cast to int.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) soon);
        assertEquals("events", notification.getChannelId());
        assertEquals("Meeting", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().endsWith(" @ Room 1"));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EventDetailActivity.class.getName(), open.getComponent().getClassName());
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        assertEquals("Meeting", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());

        // Marked fired: a reset (time zone change) between notify time and start arms only the start alarm
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        AndroidHost.settle();
        // After the reset, the first event again has both alarms, while the event whose reminder
        // fired has only its start alarm at now plus 10 minutes.
        assertEquals(alarms(-id, now + 2 * H - 15 * M, id, now + 2 * H, soon, now + 10 * M), reminderAlarms(app));
    }
}
