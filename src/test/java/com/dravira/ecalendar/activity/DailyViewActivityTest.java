/*
 * Drives the daily view under Robolectric. It is opened from the month view's day menu with
 * today's Julian day in its "day" extra and lists that day's events. It then moves to other days
 * through the date picker and the today item. Day numbers come from Time.getJulianDay with a +8 h
 * offset, matching the zone pinned in setUp and restored in tearDown.
 */
package com.dravira.ecalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Time;

import androidx.viewpager.widget.ViewPager;

import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.adapter.DailyViewPagerAdapter;
import com.dravira.ecalendar.fragment.DailyViewFragment;
import com.dravira.stubs.AndroidHost;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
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
public class DailyViewActivityTest {
    private final TimeZone zone = TimeZone.getDefault();
    private long calendar;

    @Before
    public void setUp() {
        // The tests count days with a fixed +8 h offset: a zone without daylight saving
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        AndroidHost.start();
        CalendarViewActivity.HAS_RUN_ONCE = true;
        calendar = MonthlyViewActivityTest.displayed();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static int today() {
        // The offset is given in seconds, as getJulianDay takes it.
        return Time.getJulianDay(System.currentTimeMillis(), 8 * 3600);
    }

    private static DailyViewFragment shown(DailyViewActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The fragment on the pager's current page, found through the adapter.
        return (DailyViewFragment) ((DailyViewPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    @Test
    public void dayFromMonthMenuListsAllDayEventsAndMovesByDate() {
        // All-day events are stored from midnight UTC of their day
        Calendar from = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Julian day minus the epoch's Julian day gives whole days since the epoch, and
        // multiplying by a day's milliseconds gives midnight UTC of today.
        from.setTimeInMillis((today() - Time.EPOCH_JULIAN_DAY) * 86400000L);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_MONTH, 1);
        CalendarHelper.insertEvent(RuntimeEnvironment.getApplication(), calendar, null, "Outing", null, from, to,
                true, TimeZone.getDefault(), null);
        // A timed event today at 10, which the assertion below expects the list not to show.
        MonthlyViewActivityTest.event(calendar, "Meeting", 0, 10);

        MonthlyViewActivity month = Robolectric.buildActivity(MonthlyViewActivity.class).setup().get();
        AndroidHost.settle();
        shadowOf(month).clickMenuItem(R.id.action_day);
        Intent intent = shadowOf(month).getNextStartedActivity();
        // The month view passes today's Julian day and closes itself.
        assertEquals(today(), intent.getIntExtra("day", 0));
        assertTrue(month.isFinishing());

        DailyViewActivity activity = Robolectric.buildActivity(DailyViewActivity.class, intent).setup().get();
        AndroidHost.settle();
        // The title is today's full weekday, month, day and year in the default locale.
        assertEquals(new SimpleDateFormat("EEEE, MMMM d, yyyy").format(new java.util.Date()), activity.getTitle().toString());
        assertEquals("Outing All day, ", MonthlyViewActivityTest.rows(shown(activity).getListView()));

        shadowOf(activity).clickMenuItem(R.id.action_datePicker);
        AndroidHost.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = GregorianCalendar.getInstance();
        // The picker opens on the day being shown.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        day.add(Calendar.DAY_OF_MONTH, 3);
        // Calendar.add has already carried month and year over, so three days ahead works across
        // month ends.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.settle();
        // The pager moves to the picked day's Julian day, and the today item brings it back.
        assertEquals(today() + 3, shown(activity).getJulianDay());
        shadowOf(activity).clickMenuItem(R.id.action_today);
        AndroidHost.settle();
        assertEquals(today(), shown(activity).getJulianDay());
    }
}
