/*
 * Runs the agenda screen under Robolectric against events added to the app's calendar, which setUp
 * makes the only displayed one. The first test reaches the agenda through the month view's menu.
 * It reads each day group and its event titles through shown, then taps a day group and checks the
 * daily view that tap starts. The second test rebuilds the activity and checks that the pager
 * still returns its current fragment. Every day count assumes a +8 h offset, so setUp pins the
 * default zone and tearDown puts back the one saved in zone.
 */
package com.dravira.ecalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Time;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dravira.common.DateTimeUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.adapter.EventListPagerAdapter;
import com.dravira.stubs.AndroidHost;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AgendaViewActivityTest {
    /**
     * Captured when the test object is built, before setUp changes the default, so tearDown can
     * restore the machine's own zone for later test classes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Id of the only displayed calendar; every event the tests add goes into it.
     */
    private long calendar;

    @Before
    public void setUp() {
        // The tests count days with a fixed +8 h offset: a zone without daylight saving
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        AndroidHost.start();
        // Set to true here, unlike the first-start case in MonthlyViewActivityTest, so the month
        // view opened below is not run as a first start.
        CalendarViewActivity.HAS_RUN_ONCE = true;
        calendar = MonthlyViewActivityTest.displayed();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Starts an event on that day of this month (plus months) at that hour; returns that day. */
    private Calendar event(String title, int months, int day, int hour) {
        Calendar from = GregorianCalendar.getInstance();
        // Starts from the 1st of this month, moves the given number of months and then picks the
        // day, keeping today's clock time.
        from.set(Calendar.DAY_OF_MONTH, 1);
        from.add(Calendar.MONTH, months);
        from.set(Calendar.DAY_OF_MONTH, day);
        // Math.round turns the millisecond gap into whole days, and the clock time cancels out:
        // day 5 when today is the 12th gives -7, although from was read a moment before
        // currentTimeMillis.
        MonthlyViewActivityTest.event(calendar, title, (int) Math.round((from.getTimeInMillis()
                - System.currentTimeMillis()) / 86400000.0), hour);
        // The returned Calendar keeps today's clock time, not the event's hour, so callers use
        // only its date.
        return from;
    }

    /** Each day's header followed by its events' titles. */
    private static String shown(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Each group and child view is built fresh with a null convertView, and its text1 is
            // read, so the string matches what each row would display.
            sb.append(((TextView) adapter.getGroupView(i, true, null, list).findViewById(android.R.id.text1)).getText()).append(':');
            for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                sb.append(' ').append(((TextView) adapter.getChildView(i, j, false, null, list).findViewById(android.R.id.text1)).getText());
            }
            sb.append("; ");
        }
        return sb.toString();
    }

    @Test
    public void agendaFromMonthMenuGroupsEventsByDayAndOpensTheDay() {
        // Two events on the 5th, added in reverse hour order, one on the 20th and one next month;
        // only this month's should appear, ordered by start time within each day.
        Calendar fifth = event("Review", 0, 5, 14);
        event("Standup", 0, 5, 9);
        Calendar twentieth = event("Party", 0, 20, 18);
        event("Next month", 1, 5, 9);
        // An event at exactly midnight on the 1st is the month's too
        Calendar first = DateTimeUtils.clearTimePart(fifth);
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar end = (Calendar) first.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        CalendarHelper.insertEvent(RuntimeEnvironment.getApplication(), calendar, null, "Kickoff", null, first, end, false, TimeZone.getDefault(), null);

        MonthlyViewActivity month = Robolectric.buildActivity(MonthlyViewActivity.class).setup().get();
        AndroidHost.settle();
        // The agenda item starts the next screen and closes the month view; the started intent and
        // isFinishing check both effects.
        shadowOf(month).clickMenuItem(R.id.action_agenda);
        Intent intent = shadowOf(month).getNextStartedActivity();
        assertTrue(month.isFinishing());
        // The month view's own intent is passed on, so the agenda opens on whatever month that
        // view sent.
        AgendaViewActivity activity = Robolectric.buildActivity(AgendaViewActivity.class, intent).setup().get();
        AndroidHost.settle();
        // The title is the full month name and year of the current month.
        assertEquals(String.format("%tB %<tY", fifth), activity.getTitle().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        ExpandableListView list = ((EventListPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem())
                .getView().findViewById(android.R.id.list);
        // Standup at 9 comes before Review at 14 even though it was inserted later. The event for
        // next month is absent, and the 1st's midnight event leads.
        assertEquals(String.format("%tA, %<tB %<te: Kickoff; %tA, %<tB %<te: Standup Review; %tA, %<tB %<te: Party; ",
                first, fifth, twentieth), shown(list));
        // Group 2 is the 20th; its flat position is looked up because list positions count group
        // rows plus any expanded children.
        int group = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
        list.performItemClick(null, group, list.getAdapter().getItemId(group));
        Intent day = shadowOf(activity).getNextStartedActivity();
        assertEquals(DailyViewActivity.class.getName(), day.getComponent().getClassName());
        // The daily view receives the Julian day of the 20th, worked out with the +8 h offset in
        // seconds, which matches the zone set in setUp.
        assertEquals(Time.getJulianDay(twentieth.getTimeInMillis(), 8 * 3600), day.getIntExtra("day", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedAgendaStillFindsTheShownMonth() {
        ActivityController<AgendaViewActivity> controller = Robolectric.buildActivity(AgendaViewActivity.class).setup();
        AndroidHost.settle();
        controller.recreate(); // as on rotation: the pager's fragments come back from saved state
        AndroidHost.settle();
        AgendaViewActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // A non-null fragment shows that the adapter's lookup also finds fragments rebuilt from
        // saved state.
        assertNotNull(((EventListPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()));
        // The test has no assertion after this; it passes when the click throws nothing.
        shadowOf(activity).clickMenuItem(R.id.action_today); // reads the shown page's month
    }
}
