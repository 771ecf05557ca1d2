/*
 * Tests the month view and offers helpers the other activity tests share. displayed makes the
 * app's calendar the only displayed one, and deviceCalendar adds a calendar through the provider.
 * event inserts one-hour timed events, and rows reads a list as shown. The tests cover the first
 * start, the grid's day marks with the day list, and the update offer. tearDown restores the
 * default zone and the server's newest version, since one test raises that version.
 */
package com.dravira.ecalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;
import com.roomorama.caldroid.CaldroidFragment;

import hirondelle.date4j.DateTime;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MonthlyViewActivityTest {
    private final TimeZone zone = TimeZone.getDefault();
    private ServiceStandIn server;
    private Application app;

    @Before
    public void setUp() {
        // A fixed zone without daylight saving, so the dates do not depend on the machine
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        server = AndroidHost.start();
        app = RuntimeEnvironment.getApplication();
        // False makes each start here a first start; the grid test writes
        // runOnce_clearCalendar=false to skip that step for its data.
        CalendarViewActivity.HAS_RUN_ONCE = false;
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        // Puts back the version the other tests run with, after updateCheckOffersNewerVersion
        // raised it.
        server.setNewestVersion("3.2.0");
    }

    private MonthlyViewActivity start() {
        MonthlyViewActivity activity = Robolectric.buildActivity(MonthlyViewActivity.class).setup().get();
        // settle lets start-up background work and its dialogs finish.
        AndroidHost.settle();
        return activity;
    }

    @Test
    public void firstStartResetsSettingsCreatesMyAppointmentsAndAsksToSignIn() {
        // A leftover key that the first start must clear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("stale", "x").commit();
        start();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("stale"));
        SharedPreferences main = app.getSharedPreferences("Main", 0);
        // insertCalendarIfNotExist returns the existing id here, so this compares against the
        // calendar the start created.
        assertEquals(String.valueOf(CalendarHelper.insertCalendarIfNotExist(app, "My Appointments", 0)),
                main.getString("display_calendar", null));
        // The first start records that the clear has been done.
        assertFalse(main.getBoolean("runOnce_clearCalendar", true));
        assertNotNull(dialog("Sign in"));
    }

    @Test
    public void gridMarksDaysByCalendarKindAndListShowsSelectedDay() {
        app.getSharedPreferences("Main", 0).edit().putBoolean("runOnce_clearCalendar", false).commit();
        long company = displayed();
        long holiday = CalendarHelper.insertCalendarIfNotExist(app, "HKG", Color.GREEN);
        long hidden = CalendarHelper.insertCalendarIfNotExist(app, "SZX", Color.GRAY);
        long personal = deviceCalendar();
        // Three of the four calendars are displayed; SZX is left out, so its event must not be
        // marked.
        app.getSharedPreferences("Main", 0).edit().putString("display_calendar", company + " " + holiday + " " + personal).commit();
        event(company, "Meeting", 0, 10);
        event(personal, "Dentist", 0, 8);
        event(holiday, "Staff Day", 1, 12);
        event(hidden, "Hidden", 2, 12);
        event(company, "Review", 3, 9);

        MonthlyViewActivity activity = start();
        CaldroidFragment caldroid = (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar);
        Map<String, Object> marks = caldroid.getExtraData();
        // Marks are day offsets from today, grouped by kind: company events today and in three
        // days, the holiday tomorrow and the device event today. The hidden calendar's day 2
        // appears in no list.
        assertEquals("0 3 ", days(marks.get("company")));
        assertEquals("1 ", days(marks.get("holiday")));
        assertEquals("0 ", days(marks.get("personal")));
        ListView list = activity.findViewById(android.R.id.list);
        // Today's list holds both displayed events of today, ordered by start time.
        assertEquals("Dentist 08:00 - 09:00, Meeting 10:00 - 11:00, ", rows(list));

        Calendar day = GregorianCalendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        // Selecting a day through the listener the grid calls moves the list to that day.
        caldroid.getCaldroidListener().onSelectDate(day.getTime(), null);
        assertEquals("Review 09:00 - 10:00, ", rows(list));
    }

    @Test
    public void updateCheckOffersNewerVersion() throws Exception {
        server.setNewestVersion("9.9.9");
        start();
        // The update's message comes from the server object's data.
        assertEquals("Bug fixes and improvements.", shadowOf(dialog("Update available")).getMessage().toString());
        // shown from the main thread, not from the update check's own
        assertEquals(Looper.getMainLooper(), dialog("Update available").getWindow().getDecorView().getHandler().getLooper());
    }

    /** The dialog on screen with that title, or null. */
    private static AlertDialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
        }
        return null;
    }

    /** "My Appointments", the only calendar displayed. */
    public static long displayed() {
        // Finds or creates the calendar and overwrites display_calendar with its id alone.
        long id = CalendarHelper.insertCalendarIfNotExist(RuntimeEnvironment.getApplication(), "My Appointments", Color.RED);
        RuntimeEnvironment.getApplication().getSharedPreferences("Main", 0).edit().putString("display_calendar", "" + id).commit();
        return id;
    }

    /** A calendar of the device's own account. */
    static long deviceCalendar() {
        ContentValues own = new ContentValues();
        own.put("name", "Personal");
        own.put("calendar_displayName", "Personal");
        own.put("ownerAccount", "me@example.com");
        // The new calendar's id is the last segment of the inserted row's URI.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarHelper.URI_CALENDARS, own).getLastPathSegment());
    }

    /** An event on the calendar, days from today, from that hour for an hour. */
    public static long event(long calendarId, String title, int days, int hour) {
        Calendar from = GregorianCalendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, days);
        // Seconds and milliseconds stay those of now, which the shown times leave out.
        from.set(Calendar.HOUR_OF_DAY, hour);
        from.set(Calendar.MINUTE, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.HOUR_OF_DAY, 1);
        return CalendarHelper.insertEvent(RuntimeEnvironment.getApplication(), calendarId, null, title, null, from, to,
                false, TimeZone.getDefault(), null);
    }

    private static String days(Object marked) {
        StringBuilder sb = new StringBuilder();
        // Each marked date becomes its day count from today in the default zone, so tomorrow gives
        // 1.
        for (Object day : (List<?>) marked) sb.append(DateTime.today(TimeZone.getDefault()).numDaysFrom((DateTime) day)).append(' ');
        return sb.toString();
    }

    /** Title and time of each row, as shown. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, and its title (text1) and time (text2) are
            // joined as "title time, ".
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(' ')
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append(", ");
        }
        return sb.toString();
    }
}
