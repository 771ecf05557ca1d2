/*
 * Schedules and cancels AlarmManager alarms for event reminders and for the periodic auto-sync
 * service. setReminder reads an event's start, end and all-day flag through CalendarHelper and its
 * lead time and has_fired flag through DbHelper, then registers up to two broadcasts to
 * ReminderReceiver: an early one under request code -id and one at the event start under code id.
 * setAllReminder and cancelAllReminder walk every stored reminder row and handle each event in
 * turn. The next auto-sync time is kept in the "Main" preferences under "autoSync_alarm", where
 * setAutoSync writes it, loadAutoSync re-registers it and cancelAutoSync resets it to 0.
 */
package com.dravira.ecalendar;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravira.common.ASMDevice;
import com.dravira.ecalendar.db.DbHelper;
import com.dravira.ecalendar.receiver.ReminderReceiver;
import com.dravira.ecalendar.service.AutoSyncService;

import java.util.Date;
import java.util.TimeZone;

/**
 * Alarm Utility Class
 */
public final class AlarmUtils {
    private final static boolean DEBUG = false;

    /**
     * Create a alarm for event reminder
     *
     * @param context application context
     * @param id      event id
     */
    public final static void setReminder(Context context, long id) {
        // Each call opens its own DbHelper and cursors and closes them all before returning, so
        // setAllReminder can call this once per row.
        DbHelper dbHelper = new DbHelper(context);
        Cursor event = CalendarHelper.getEventById(context, id);
        Cursor eventReminder = dbHelper.getReminderByEventId(id);

        // A null reminder cursor means no alarm is scheduled, but the event cursor and the helper
        // are still closed below.
        if (eventReminder != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.putExtra("id", id);
            // Both PendingIntents wrap the same intent, so only the request code keeps them apart:
            // for event 42 the early reminder uses -42 and the start alarm uses 42.
            // FLAG_UPDATE_CURRENT lets a repeated call replace these alarms instead of adding new
            // ones.
            PendingIntent remindPendingIntent = PendingIntent.getBroadcast(context,
                    (int) -id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // dtstart and dtend are epoch milliseconds, and minutes is the reminder lead time
            // before the start.
            long start = event.getLong(event.getColumnIndex("dtstart"));
            long end = event.getLong(event.getColumnIndex("dtend"));
            int minutes = eventReminder.getInt(eventReminder.getColumnIndex("minutes"));

            if (event.getInt(event.getColumnIndex("allDay")) == 1) {
                // if all day event;
                // e.g. All Day Event - 21 Oct 00:00 - 22 Oct 00:00
                TimeZone tz = TimeZone.getTimeZone(event.getString(event.getColumnIndex("eventTimezone")));
                // For all-day events the stored times are shifted by the offset of the event's
                // timezone at that time so the alarms fire at local midnight. For example, at UTC+8
                // the start moves 8 hours earlier; daylight saving is included.
                start -= tz.getOffset(start);
                end -= tz.getOffset(end);
            }

            // Edge case scenario event time
            // CASE1 current time <= notification time
            // start - duration                                         start
            //   |---------------------------------------------------------|
            //
            // CASE2 notification time < current time <= start
            // start - duration                                         start
            //   |---------------------------------------------------------|
            //
            // CASE3 start < current time <= end
            // start                                         end
            //   |---------------------------------------------------------|
            //
            // CASE4 current time > end time
            // no alarm is set
            long duration = minutes * 60 * 1000L;
            // For a 15-minute reminder, duration is 900,000 ms, so an event at 10:00 gets its
            // early alarm at 9:45; with 0 minutes notifyTime equals start.
            long notifyTime = start - duration;
            long now = System.currentTimeMillis();

            try {
                // Case 1: both alarms lie ahead. When the lead time is 0, only the start alarm is
                // set, so the receiver is not triggered twice at the same instant.
                if (now <= notifyTime) {
                    if (notifyTime != start) {
                        alarmManager.set(AlarmManager.RTC, notifyTime, remindPendingIntent);
                    }
                    alarmManager.set(AlarmManager.RTC, start, pendingIntent);
                } else if (notifyTime < now && now <= start) {
                    // Case 2: the early time has passed. A reminder not yet marked fired is
                    // registered at the past notifyTime, which AlarmManager delivers right away;
                    // the start alarm is still set.
                    boolean hasFired = (eventReminder.getInt(eventReminder.getColumnIndex("has_fired")) == 1);
                    if (!hasFired) {
                        alarmManager.set(AlarmManager.RTC, notifyTime, remindPendingIntent);
                    }
                    alarmManager.set(AlarmManager.RTC, start, pendingIntent);
                } else if (start < now && now <= end) {
                    // Case 3: the event is running, so only the start alarm is set; a past RTC
                    // time fires at once.
                    alarmManager.set(AlarmManager.RTC, start, pendingIntent);
                }
            } catch (Exception e) {
                // Scheduling errors are only printed, so control still reaches the cursor and
                // helper closing below.
                e.printStackTrace();
            }
        }

        event.close();
        if (eventReminder != null) eventReminder.close();
        dbHelper.close();
    }

    /**
     * Delete a associated alarm for event reminder
     *
     * @param context application context
     * @param id      event id
     */
    public final static void cancelReminder(Context context, long id) {
        // The intent carries no extras, and extras do not count when PendingIntents are matched,
        // so the request code alone picks the alarm: id cancels the start alarm and -id cancels
        // the early reminder.
        Intent intent = new Intent(context, ReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Create all alarm for event reminders
     *
     * @param context application context
     */
    public final static void setAllReminder(Context context) {
        DbHelper dbHelper = new DbHelper(context);
        Cursor reminders = dbHelper.getAllReminders();
        // The loop runs getCount times, stepping with moveToNext, so an empty cursor schedules
        // nothing.
        reminders.moveToFirst();

        for (int i = 0; i < reminders.getCount(); i++) {
            long id = reminders.getLong(reminders.getColumnIndex("event_id"));
            setReminder(context, id);
            reminders.moveToNext();
        }

        reminders.close();
        dbHelper.close();
    }

    /**
     * Delete all associated alarm for event reminders
     *
     * @param context application context
     */
    public final static void cancelAllReminder(Context context) {
        DbHelper dbHelper = new DbHelper(context);
        Cursor reminders = dbHelper.getAllReminders();
        reminders.moveToFirst();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (int i = 0; i < reminders.getCount(); i++) {
            long id = reminders.getLong(reminders.getColumnIndex("event_id"));
            cancelReminder(context, id);
            // The negated id reaches the early reminder, which setReminder registered under
            // request code -id.
            cancelReminder(context, -id);
            // Also removes any notification posted under the event id, cast to int.
            notificationManager.cancel((int) id);
            reminders.moveToNext();
        }

        reminders.close();
        dbHelper.close();
    }

    public final static void loadAutoSync(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Main", Context.MODE_PRIVATE);
        // A stored 0 means no auto-sync is pending, the value cancelAutoSync writes.
        long autoSyncAlarm = sharedPreferences.getLong("autoSync_alarm", 0);
        Log.d("getsession", "AutoSyncService - loadAutoSync:" + ASMDevice.getInstance().getSession(context));
        // A future stored time is re-registered unchanged. Request code 0 is shared with
        // setAutoSync and cancelAutoSync, so all three refer to the same alarm.
        if (autoSyncAlarm > System.currentTimeMillis()) {
            PendingIntent autoSyncPendingIntent = PendingIntent.getService(
                    context, 0, new Intent(context, AutoSyncService.class), PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, autoSyncAlarm, autoSyncPendingIntent);
        } else if (autoSyncAlarm > 0) {
            // A nonzero time already in the past is replaced with a new one a full period from
            // now, if auto-sync is still enabled.
            setAutoSync(context);
        }
    }

    public final static void setAutoSync(Context context) {
        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // update auto sync
        String onOffValue = defaultSharedPref.getString(
                context.getString(R.string.pref_autoSync_key),
                context.getString(R.string.pref_value_never));

        // When the preference equals the "never" value, nothing is scheduled and the stored alarm
        // time is left as it was.
        if (!onOffValue.equals(context.getString(R.string.pref_value_never))) {
            // load auto sync period
            String autoSyncPeriodValueString = defaultSharedPref.getString(
                    context.getString(R.string.pref_autoSyncPeriod_key),
                    context.getString(R.string.pref_value_12));

            // The period preference is a count of hours held as a string; a non-numeric value
            // makes parseInt throw.
            int hours = Integer.parseInt(autoSyncPeriodValueString);
            long next_autoSync_alarm_time = new Date().getTime();
            // For 12 hours this adds 43,200,000 ms. The product is int arithmetic, exact for
            // periods up to 596 hours.
            next_autoSync_alarm_time += hours * 1000 * 60 * 60;// add 'n' hours

            PendingIntent autoSyncPendingIntent = PendingIntent.getService(
                    context, 0, new Intent(context, AutoSyncService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);
            try {
                alarmManager.set(AlarmManager.RTC, next_autoSync_alarm_time, autoSyncPendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The next alarm time is stored even if scheduling threw, so loadAutoSync can restore
            // it later; apply writes it asynchronously.
            SharedPreferences.Editor sharedPreferencesEditor = context.getSharedPreferences("Main",
                    Context.MODE_PRIVATE).edit();
            sharedPreferencesEditor.putLong("autoSync_alarm", next_autoSync_alarm_time);
            sharedPreferencesEditor.apply();
        }
    }

    public final static void cancelAutoSync(Context context) {
        PendingIntent autoSyncPendingIntent = PendingIntent.getService(
                context, 0, new Intent(context, AutoSyncService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(autoSyncPendingIntent);

        SharedPreferences.Editor sharedPreferencesEditor = context.getSharedPreferences("Main",
                Context.MODE_PRIVATE).edit();
        // Writing 0 makes loadAutoSync skip both branches until setAutoSync runs again.
        sharedPreferencesEditor.putLong("autoSync_alarm", 0);
        sharedPreferencesEditor.apply();
    }
}
