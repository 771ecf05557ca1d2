/*
 * Builds events in the calendar provider with matching reminder rows in the app database, runs
 * AlarmUtils, and reads back the alarms Robolectric's AlarmManager shadow holds. Alarms for
 * ReminderReceiver are keyed by request code: an event's id is its start alarm and the negated id
 * is its reminder. Expected values are built with alarms() as sorted maps of the same shape. The
 * tests cover reminder timing before, during and after an event, fired reminders, all-day events
 * in fixed-offset and summer-time zones, and the day-range instance query. The static helpers are
 * public so other tests can build events and read alarms the same way.
 */
package com.dravira.ecalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.dravira.ecalendar.db.DbHelper;
import com.dravira.ecalendar.receiver.ReminderReceiver;
import com.dravira.ecalendar.service.AutoSyncService;
import com.dravira.stubs.AndroidHost;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmUtilsTest {
    /**
     * One minute and one hour in milliseconds.
     */
    public static final long M = 60 * 1000L, H = 60 * M;

    private Application app;

    @Before
    public void setUp() {
        AndroidHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** A company event in the provider with its reminder row in the app's db, as a sync stores them. */
    public static long event(Application app, long start, long end, boolean allDay, int minutes) {
        long cal = CalendarHelper.insertCalendarIfNotExist(app, "My Appointments", Color.RED);
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.setTimeInMillis(start);
        to.setTimeInMillis(end);
        // The event is inserted in the default time zone, and tests that need another zone update
        // eventTimezone afterwards.
        long id = CalendarHelper.insertEvent(app, cal, "carol", "Meeting", "Room 1", from, to, allDay, TimeZone.getDefault(), null);
        DbHelper db = new DbHelper(app);
        // The app's row uses "G" plus the provider id as its second value and keeps the start
        // time.
        db.insertEvent(id, "G" + id, "", from);
        // The reminder fires this many minutes before the start.
        db.insertReminder(id, minutes);
        db.close();
        return id;
    }

    /** Reminder alarms as request code (id: event start, -id: reminder) to trigger time. */
    public static Map<Integer, Long> reminderAlarms(Application app) {
        Map<Integer, Long> map = new TreeMap<>();
        // Only broadcast alarms aimed at ReminderReceiver are kept, so auto-sync service alarms
        // are left out.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).isBroadcastIntent()
                    && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ReminderReceiver.class.getName())) {
                // A later alarm with the same request code replaces an earlier one in the map.
                map.put(shadowOf(a.operation).getRequestCode(), a.triggerAtTime);
            }
        }
        return map;
    }

    /** Request codes and trigger times, paired, as reminderAlarms gives them. */
    public static Map<Integer, Long> alarms(long... codeAndTime) {
        Map<Integer, Long> map = new TreeMap<>();
        // Arguments alternate code and time, so the count must be even; each code is narrowed to
        // int.
        for (int i = 0; i < codeAndTime.length; i += 2) map.put((int) codeAndTime[i], codeAndTime[i + 1]);
        return map;
    }

    /** The pending auto-sync alarm, or null. */
    public static ShadowAlarmManager.ScheduledAlarm autoSyncAlarm(Application app) {
        // Returns the first alarm that starts AutoSyncService.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).isServiceIntent()
                    && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AutoSyncService.class.getName())) return a;
        }
        return null;
    }

    @Test
    public void reminderCasesSetAlarmsPerRule() {
        long now = System.currentTimeMillis();
        // Reminder at start − 15 min, plus the start alarm.
        long before = event(app, now + 2 * H, now + 3 * H, false, 15);       // now <= notify time
        // With 0 minutes only the start alarm appears in the expected map.
        long zero = event(app, now + 2 * H, now + 3 * H, false, 0);          // notify time == start
        // The reminder time now − 5 min has already passed, yet it is still set, along with the
        // start alarm.
        long between = event(app, now + 10 * M, now + H, false, 15);         // notify time < now <= start
        // Marked as fired below, so only its start alarm is expected.
        long fired = event(app, now + 10 * M, now + H, false, 15);
        // Only the start alarm is expected, at now − 10 min.
        long during = event(app, now - 10 * M, now + H, false, 15);          // start < now <= end
        event(app, now - 2 * H, now - H, false, 15);                         // now > end: none
        DbHelper db = new DbHelper(app);
        db.setReminderHasFired(fired);
        db.close();
        // All-day: the times are moved back by the offset of the event's time zone (+8 h here)
        long day = (now / (24 * H) + 2) * 24 * H;
        long allDay = event(app, day, day + 24 * H, true, 30);
        ContentValues tz = new ContentValues();
        tz.put("eventTimezone", "Asia/Hong_Kong");
        // With Hong Kong at UTC+8, the start alarm is day − 8 h and the reminder is 30 min
        // earlier.
        app.getContentResolver().update(CalendarHelper.URI_EVENTS, tz, "_id=?", new String[] {String.valueOf(allDay)});

        AlarmUtils.setAllReminder(app);

        assertEquals(alarms(-before, now + 2 * H - 15 * M, before, now + 2 * H, zero, now + 2 * H,
                -between, now - 5 * M, between, now + 10 * M, fired, now + 10 * M, during, now - 10 * M,
                -allDay, day - 8 * H - 30 * M, allDay, day - 8 * H), reminderAlarms(app));

        // Cancelling removes every reminder alarm that was set above.
        AlarmUtils.cancelAllReminder(app);
        assertEquals(alarms(), reminderAlarms(app));
    }

    @Test
    public void fourWeekReminderIsSetFourWeeksBeforeTheStart() {
        // 35 days ahead, so a 4-week reminder (40320 minutes) falls 28 days before the start,
        // still in the future.
        long start = System.currentTimeMillis() + 35 * 24 * H;
        long id = event(app, start, start + H, false, 4 * 7 * 24 * 60);
        AlarmUtils.setReminder(app, id);
        assertEquals(alarms(-id, start - 28 * 24 * H, id, start), reminderAlarms(app));
    }

    /** An all-day reminder on a summer day counts from local midnight, daylight saving included. */
    @Test
    public void allDayReminderCountsFromLocalMidnightInSummerTime() {
        // Midnight UTC on 15 July next year, a day in summer time.
        Calendar july = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        july.clear();
        july.set(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JULY, 15);
        long day = july.getTimeInMillis();
        long id = event(app, day, day + 24 * H, true, 30);
        ContentValues tz = new ContentValues();
        tz.put("eventTimezone", "Europe/Berlin");
        app.getContentResolver().update(CalendarHelper.URI_EVENTS, tz, "_id=?", new String[] {String.valueOf(id)});
        AlarmUtils.setReminder(app, id);
        // Berlin is at UTC+2 in July, so local midnight is day − 2 h, and the reminder is 30 min
        // before that.
        assertEquals(alarms(-id, day - 2 * H - 30 * M, id, day - 2 * H), reminderAlarms(app));
    }

    /** The day range of the views' instance query, on a summer day in a zone with daylight saving. */
    @Test
    public void dayRangeQueryFindsTheDaysEventsInSummerTime() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is swapped for this test and restored in finally, so later tests keep
        // the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 09:00 local Berlin time on 10 July 2024, in summer time.
            Calendar day = new GregorianCalendar(2024, Calendar.JULY, 10, 9, 0);
            long id = event(app, day.getTimeInMillis(), day.getTimeInMillis() + H, false, 15);
            // The calendar named as in event() is added to the displayed calendars before
            // querying.
            PrefHelper.addDisplayCalendar(app, CalendarHelper.insertCalendarIfNotExist(app, "My Appointments", Color.RED));
            // Start and end are the same day, so the query covers just 10 July.
            Cursor instances = CalendarHelper.getInstancesByStartEndJulianDate(app, day, day, null, null);
            assertEquals(1, instances.getCount());
            instances.moveToFirst();
            assertEquals(id, instances.getLong(instances.getColumnIndex("event_id")));
            instances.close();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Both values are stored as strings under the resource keys, and commit writes them
     * synchronously.
     */
    public static void setAutoSync(Application app, String onOff, String hours) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_autoSync_key), onOff)
                .putString(app.getString(R.string.pref_autoSyncPeriod_key), hours).commit();
    }
}
