/*
 * Turns a reminder broadcast into a notification for one calendar event. The event id extra is
 * used to fetch the event instance through CalendarHelper. Its start time and location become the
 * notification text, and tapping the notification opens EventDetailActivity for that instance. The
 * reminder is then marked fired in DbHelper. The same event id serves as the lookup key, the
 * PendingIntent request code, the notification id and the fired-flag key.
 */
package com.dravira.ecalendar.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.EventDetailActivity;
import com.dravira.ecalendar.db.DbHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long event_id = intent.getLongExtra("id", -1);
        // A negative id, including the -1 default for a missing extra, is folded to its positive
        // value before every later use.
        event_id = Math.abs(event_id);

        Cursor cursor = CalendarHelper.getInstanceByEventId(context, event_id);
        // With no matching row nothing is shown or marked, but the cursor is still closed below.
        if (cursor.getCount() > 0) {
            StringBuilder content = new StringBuilder();
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String location = cursor.getString(cursor.getColumnIndex("eventLocation"));
            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.no_title);
            }

            // convert dtstart to real timestamp
            long dtstart = cursor.getLong(cursor.getColumnIndex("dtstart"));
            // All-day starts are shifted back by the event time zone's offset; at +7h, 00:00 UTC
            // becomes 17:00 UTC the day before, which is midnight in that zone.
            boolean allday = (cursor.getInt(cursor.getColumnIndex("allDay")) == 1);
            if (allday) {
                String timezone = cursor.getString(cursor.getColumnIndex("eventTimezone"));
                int offset = TimeZone.getTimeZone(timezone).getOffset(dtstart);
                dtstart = dtstart - offset;
            }

            Calendar start = GregorianCalendar.getInstance();
            start.setTimeInMillis(dtstart);
            Calendar now = GregorianCalendar.getInstance();

            // Only the day of the year is compared. All-day events today show the "today" string,
            // and other days show weekday, month and day; timed events today show only HH:mm.
            if (allday) {
                if (now.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR)) {
                    content.append(context.getString(R.string.today));
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
                    content.append(format.format(start.getTime()));
                }
            } else {
                if (now.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR)) {
                    // Locale.US keeps the hour and minute in ASCII digits whatever the device
                    // locale.
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
                    content.append(format.format(start.getTime()));
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, HH:mm", Locale.getDefault());
                    content.append(format.format(start.getTime()));
                }
            }

            if (!TextUtils.isEmpty(location)) {
                content.append(" @ " + location);
            }

            // get instance id
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            // create intent to show event detail activity
            Intent detailIntent = new Intent(context, EventDetailActivity.class);
            detailIntent.putExtra("id", id);
            // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code, so
            // the detail screen gets this instance id rather than a stale one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) event_id, detailIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // build notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "events");
            mBuilder.setSmallIcon(R.drawable.ic_stat_notify_icon);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(content);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setTicker(title);

            // show notification
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing the event id means a later reminder for the same event replaces this
            // notification instead of stacking.
            manager.notify((int) event_id, mBuilder.build());
            // set reminder is fired
            DbHelper db = new DbHelper(context);
            db.setReminderHasFired(event_id);
            db.close();
        }
        cursor.close();
    }

}
