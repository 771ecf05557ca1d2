/*
 * Robolectric tests of DailyEventListView, the timed-event part of the day view: columns for
 * overlapping events, which event a tap opens, box position in daylight saving time, and width
 * with padding. setUp sets Hong Kong as the default zone, which has no daylight saving, and
 * tearDown restores the zone saved when the test object was created. Events go into the calendar
 * that MonthlyViewActivityTest.displayed() returns. open() starts DailyViewActivity on a Julian
 * day and takes the view from the pager's current fragment, and tap() sends ACTION_UP and reads
 * which detail activity it started.
 */
package com.dravira.ecalendar.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.DailyViewActivity;
import com.dravira.ecalendar.activity.EventDetailActivity;
import com.dravira.ecalendar.activity.MonthlyViewActivityTest;
import com.dravira.ecalendar.adapter.DailyViewPagerAdapter;
import com.dravira.stubs.AndroidHost;

import java.time.Duration;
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

@RunWith(RobolectricTestRunner.class)
public class DailyEventListViewTest {
    /**
     * Saved when the test object is created, before setUp replaces the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private long calendar;

    @Before
    public void setUp() {
        // A zone without daylight saving
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        AndroidHost.start();
        // The calendar id that event() and the daylight saving test insert into.
        calendar = MonthlyViewActivityTest.displayed();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** An event today from..to, in minutes after midnight. */
    private long event(String title, int from, int to) {
        // Setting MINUTE to a value over 59 rolls over into hours, so from 555 gives 9:15 today.
        Calendar start = GregorianCalendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, from);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, to - from);
        return CalendarHelper.insertEvent(RuntimeEnvironment.getApplication(), calendar, null, title, null, start, end,
                false, TimeZone.getDefault(), null);
    }

    @Test
    public void overlappingEventsShareColumnsAndTapsOpenTheirEvent() {
        long first = event("First", 9 * 60, 10 * 60);
        long second = event("Second", 9 * 60 + 15, 10 * 60 + 30);
        long later = event("Later", 14 * 60, 15 * 60);
        // 8 * 3600 is Hong Kong's UTC offset in seconds, so the Julian day is today's local day.
        DailyEventListView view = open(Time.getJulianDay(System.currentTimeMillis(), 8 * 3600));
        DailyViewActivity activity = (DailyViewActivity) view.getContext();

        StringBuilder columns = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            EventBox box = (EventBox) view.getAdapter().getItem(i);
            columns.append(box.getTitle()).append(' ').append(box.getColumnIndex()).append('/').append(box.getColumnAmount()).append(", ");
        }
        // First (9:00–10:00) and Second (9:15–10:30) overlap, so they split two columns; Later
        // overlaps nothing and gets one column of one.
        assertEquals("First 0/2, Second 1/2, Later 0/1, ", columns.toString());

        // As on screen, the boxes are drawn before they are tapped
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // A 30dp time column sits on the left; left and right are a quarter and three quarters of
        // the way across the rest, the middles of the two columns.
        int time = WidgetUtils.convertDipToPixel(30, activity);
        // One hour is a 24th of the minimum height, so 9.5 * hour is 9:30.
        float hour = view.getMinimumHeight() / 24f;
        float left = time + (view.getWidth() - time) * 0.25f, right = time + (view.getWidth() - time) * 0.75f;
        assertEquals(first, tap(activity, view, left, 9.5f * hour));
        assertEquals(second, tap(activity, view, right, 9.5f * hour));
        assertEquals(later, tap(activity, view, right, 14.5f * hour));
        // Nothing is scheduled at 12:30, so the tap starts no activity and gives -1.
        assertEquals(-1, tap(activity, view, right, 12.5f * hour));
    }

    @Test
    public void titlesOfManyOverlappingEventsAreCutToFit() {
        // Twenty-four identical events overlap; the test passes if drawing their narrow boxes does
        // not throw.
        for (int i = 0; i < 24; i++) event("Meeting", 9 * 60, 10 * 60);
        DailyEventListView view = open(Time.getJulianDay(System.currentTimeMillis(), 8 * 3600));
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void boxesSitAtTheirLocalHoursInDaylightSavingTime() {
        // Berlin in July is two hours ahead of UTC, so the day is computed with a 2 * 3600 offset
        // and the tap at 9:30 must hit the 9:00–10:00 event.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Calendar start = new GregorianCalendar(2026, Calendar.JULY, 15, 9, 0);
        Calendar end = new GregorianCalendar(2026, Calendar.JULY, 15, 10, 0);
        long summer = CalendarHelper.insertEvent(RuntimeEnvironment.getApplication(), calendar, null, "Summer", null, start, end,
                false, TimeZone.getDefault(), null);
        DailyEventListView view = open(Time.getJulianDay(start.getTimeInMillis(), 2 * 3600));
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float hour = view.getMinimumHeight() / 24f;
        assertEquals(summer, tap((DailyViewActivity) view.getContext(), view, view.getWidth() / 2f, 9.5f * hour));
    }

    @Test
    public void paddingKeepsTheViewAsWideAsItsParent() {
        // 12px of padding on each side, which must not make the view narrower or wider than its
        // ScrollView.
        DailyEventListView view = new DailyEventListView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.paddingLeft, "12px").addAttribute(android.R.attr.paddingRight, "12px").build());
        ScrollView scroll = new ScrollView(RuntimeEnvironment.getApplication());
        scroll.addView(view);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(scroll);
        // Three layout passes with 100 ms of idle time each let the measurements settle before the
        // widths are compared.
        for (int pass = 0; pass < 3; pass++) {
            view.requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(scroll.getWidth(), view.getWidth());
    }

    /** The timed-event view of the day view opened on that Julian day. */
    private static DailyEventListView open(int day) {
        DailyViewActivity activity = Robolectric.buildActivity(DailyViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DailyViewActivity.class).putExtra("day", day)).setup().get();
        AndroidHost.settle();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager's adapter keeps a fragment per page, and list_daily is the timed-event view
        // inside the current one.
        return ((DailyViewPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView().findViewById(R.id.list_daily);
    }

    /** The event whose detail a tap there opens, or -1 for none. */
    private static long tap(DailyViewActivity activity, DailyEventListView view, float x, float y) {
        // Only ACTION_UP is sent, with the same down and event time and no meta state.
        view.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) return -1;
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        // 0 is returned if the intent has no event_id extra.
        return intent.getLongExtra("event_id", 0);
    }
}
