/*
 * Tests the event detail screen with events built by company. company inserts the event through
 * CalendarHelper, then adds the app's own row, an optional reminder and two attendees through
 * DbHelper. The first test fills the app through the sign-in and personal sync tasks and opens an
 * event from the month list. The others open detail screens directly by id and check how the
 * reminder is written and when the alert item is offered. company and open are package-level so
 * AlertAttendeeActivityTest can use them.
 */
package com.dravira.ecalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.asynctask.LoginAndAuthenticateTask;
import com.dravira.ecalendar.asynctask.SyncPersonalEventsTask;
import com.dravira.ecalendar.db.DbHelper;
import com.dravira.stubs.AndroidHost;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class EventDetailActivityTest {
    private final TimeZone zone = TimeZone.getDefault();
    private long mine;

    @Before
    public void setUp() {
        // The tests count days with a fixed +8 h offset: a zone without daylight saving
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        AndroidHost.start();
        CalendarViewActivity.HAS_RUN_ONCE = true;
        mine = MonthlyViewActivityTest.displayed();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** A company event from minutes from now, with a reminder unless negative and two attendees. */
    static long company(long calendarId, int start, int minutes, int reminder, boolean selectable) {
        Calendar from = GregorianCalendar.getInstance();
        from.add(Calendar.MINUTE, start);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MINUTE, minutes);
        // Both ends are offsets from now: start -10 with 60 minutes gives an event that began ten
        // minutes ago and ends fifty minutes from now.
        return company(calendarId, from, to, false, reminder, selectable);
    }

    private static long company(long calendarId, Calendar from, Calendar to, boolean allDay, int reminder, boolean selectable) {
        Application app = RuntimeEnvironment.getApplication();
        long id = CalendarHelper.insertEvent(app, calendarId, null, "Call", "Room 7", from, to, allDay, TimeZone.getDefault(), null);
        DbHelper db = new DbHelper(app);
        db.insertEvent(id, "G" + id, "Agenda", from);
        // A negative reminder means none is stored.
        if (reminder >= 0) db.insertReminder(id, reminder);
        // When selectable is false, neither attendee gets an id or can be picked, and the first
        // also gets a different name.
        db.insertAttendee(id, selectable ? "E1002" : null, selectable ? "Bob Chan" : "Visitor Lee", null, selectable, true);
        db.insertAttendee(id, selectable ? "E1003" : null, "Carol Wong", "3456", selectable, false);
        db.close();
        return id;
    }

    static EventDetailActivity open(long eventId) {
        // The detail screen is started with the provider's event id in the "event_id" extra.
        return Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId)).setup().get();
    }

    private static String text(EventDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedEventShowsItsDetails() {
        MonthlyViewActivity month = Robolectric.buildActivity(MonthlyViewActivity.class).setup().get();
        // Signs in and syncs first, so the month list holds the events the server object returns
        // for this account.
        new LoginAndAuthenticateTask(month, null).execute("CORP", "alice", "secret");
        AndroidHost.settle();
        new SyncPersonalEventsTask(month, month).execute();
        AndroidHost.settle();
        ListView list = month.findViewById(android.R.id.list);
        assertEquals("Team meeting 09:00 - 10:00, ", MonthlyViewActivityTest.rows(list));
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                shadowOf(month).getNextStartedActivity()).setup().get();
        assertEquals("Team meeting", text(detail, R.id.tv_title));
        // The date line is today's full weekday and month followed by the event's times.
        assertEquals(new SimpleDateFormat("EEEE, MMMM d, 09:00 - 10:00").format(new Date()),
                text(detail, R.id.tv_date));
        assertEquals("Room 101", text(detail, R.id.tv_location));
        assertEquals("My Appointments", text(detail, R.id.tv_calendar));
        // Each attendee row shows the name and number; one with no number ends in a blank.
        assertEquals("Bob Chan 2345, Carol Wong 3456, Visitor Lee , ",
                MonthlyViewActivityTest.rows((ListView) detail.findViewById(R.id.list_attendee)));
        assertEquals("15m before", text(detail, R.id.tv_reminder));
        assertEquals("Weekly status", text(detail, R.id.tv_description));
    }

    @Test
    public void reminderIsShownInDaysHoursAndMinutes() {
        // Reminder minutes are written as days, hours and minutes: 90 gives 1h30m, exactly 60
        // gives 1h, 1440 gives 1d0m and 1500 gives 1d1h0m.
        int[] minutes = {0, 60, 90, 1440, 1500};
        String[] shown = {"0m before", "1h before", "1h30m before", "1d0m before", "1d1h0m before"};
        for (int i = 0; i < minutes.length; i++) {
            // Each of these events starts ten hours ahead.
            assertEquals(shown[i], text(open(company(mine, 600, 60, minutes[i], true)), R.id.tv_reminder));
        }
        // Without a reminder, the whole reminder row is hidden.
        assertEquals(View.GONE, open(company(mine, 600, 60, -1, true)).findViewById(R.id.layout_reminder).getVisibility());
    }

    @Test
    public void alertOnlyForCompanyEventInProgressWithSelectableAttendees() {
        // Offered for one started ten minutes ago and one starting in ten, but not for one
        // starting in thirty or one that ended an hour ago. Unselectable attendees or a device
        // calendar also remove it.
        assertTrue(alertOffered(open(company(mine, -10, 60, 15, true))));
        assertTrue(alertOffered(open(company(mine, 10, 60, 15, true))));
        assertFalse(alertOffered(open(company(mine, 30, 60, 15, true))));
        assertFalse(alertOffered(open(company(mine, -120, 60, 15, true))));
        assertFalse(alertOffered(open(company(mine, -10, 60, 15, false))));
        assertFalse(alertOffered(open(company(MonthlyViewActivityTest.deviceCalendar(), -10, 60, 15, true))));
        // a one-day all-day event today, stored from midnight UTC of its day
        Calendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Today's Julian day at +8 h, turned into milliseconds at midnight UTC of that day.
        day.setTimeInMillis((Time.getJulianDay(System.currentTimeMillis(), 8 * 3600) - Time.EPOCH_JULIAN_DAY) * 86400000L);
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        // Today's all-day event counts as in progress.
        assertTrue(alertOffered(open(company(mine, day, next, true, 15, true))));
    }

    private static boolean alertOffered(EventDetailActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Needs onCreateOptionsMenu to return true and the created menu to contain the alert item.
        return activity.onCreateOptionsMenu(menu) && menu.findItem(R.id.action_alert) != null;
    }
}
