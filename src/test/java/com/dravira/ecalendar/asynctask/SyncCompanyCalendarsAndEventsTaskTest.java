/*
 * Presses Refresh in the signed-in month view and reads the calendars afterwards. The company
 * holiday calendars are synced first and the personal appointments after them, each counted by
 * title per calendar name. Between refreshes the tests edit the server's holiday data. This shows
 * that only calendars with a newer LastUpdate are fetched again, that a failed or moved calendar
 * is handled on the next run, and which toast each error shows. setUp keeps the server data as a
 * string and signs in; tearDown restores that data and the default time zone.
 */
package com.dravira.ecalendar.asynctask;

import static com.dravira.ecalendar.dialog.LoginDialogFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.dravira.common.ASMDevice;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.MonthlyViewActivity;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;
import com.roomorama.caldroid.CaldroidFragment;

import android.database.Cursor;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Menu Refresh when signed in: the company's holiday calendars, then the personal appointments. */
@RunWith(RobolectricTestRunner.class)
public class SyncCompanyCalendarsAndEventsTaskTest {
    /**
     * Computed with AppUtils so the lookups use the same name the app gives that calendar.
     */
    private static final String HKG_CN = AppUtils.getCompanyCalendarName("HKG", "CN");
    private ServiceStandIn server;
    private String saved;
    /**
     * Read when each test instance is created, before any test changes the default, so tearDown
     * can put it back after the Hong Kong test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MonthlyViewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.start();
        saved = server.data.toString();
        activity = signedIn(false);
    }

    @After
    public void tearDown() throws Exception {
        restore(saved);
        TimeZone.setDefault(zone);
    }

    @Test
    public void refreshSyncsHolidaysThenAppointmentsIntoTheView() {
        // No appointments exist before the Refresh, so every count below comes from this one run.
        assertTrue(titles(activity, "My Appointments").isEmpty());
        refresh();
        assertEquals(3, titles(activity, "HKG").size());
        assertEquals(3, titles(activity, HKG_CN).size());
        assertEquals(2, titles(activity, AppUtils.getCompanyCalendarName("SZX", "CN")).size());
        assertEquals(4, titles(activity, "My Appointments").size());
        assertToast(R.string.message_done_synchronizing);
        // the month grid marks today's appointment
        CaldroidFragment grid = (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar);
        // Today is formatted as YYYY-MM-DD in the default zone, the form in which the "company"
        // extra data must contain it.
        assertTrue(grid.getExtraData().get("company").toString().contains(DateTime.today(TimeZone.getDefault()).format("YYYY-MM-DD")));
    }

    @Test
    public void holidaysLandOnTheirOwnDayEastOfUtc() {
        // With the default zone ahead of UTC, the query over the single local day two days ahead
        // must still return Staff Day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        refresh();
        Calendar staffDay = Calendar.getInstance();
        staffDay.add(Calendar.DATE, 2);
        List<String> titles = new ArrayList<>();
        // The same Calendar is passed as start and end, so the query covers just that one day.
        Cursor instances = CalendarHelper.getInstancesByStartEndJulianDate(activity, staffDay, staffDay, null, null);
        while (instances.moveToNext()) titles.add(instances.getString(instances.getColumnIndex(Instances.TITLE)));
        instances.close();
        assertTrue(titles.contains("Staff Day"));
    }

    @Test
    public void refreshFetchesOnlyHolidayCalendarsUpdatedSince() throws Exception {
        refresh();
        JSONArray holidays = server.data.getJSONArray("holidays");
        // Only the first calendar gets a newer LastUpdate along with its retitled event. The
        // second loses an event but keeps its LastUpdate.
        holidays.getJSONObject(0).put("LastUpdate", "2024-06-01T00:00:00").getJSONArray("events").getJSONObject(2).put("Title", "Staff Day moved");
        holidays.getJSONObject(1).getJSONArray("events").remove(2);
        refresh();
        List<String> hkg = titles(activity, "HKG");
        assertTrue(hkg.contains("Staff Day moved"));
        assertFalse(hkg.contains("Staff Day"));
        assertEquals(3, hkg.size());
        // The second calendar still shows 3 events: its LastUpdate is unchanged, so it is not
        // fetched again and the removal is not seen.
        assertEquals(3, titles(activity, HKG_CN).size());
    }

    @Test
    public void refreshErrorsShowTheirMessage() {
        server.sessions.remove(ASMDevice.getInstance().getSession(activity));
        refresh();
        assertToast(R.string.error_invalid_session);
        // the session and secure code were dropped: the next Refresh asks to sign in again
        refresh();
        assertNotNull(loginDialog(activity));
        submit(activity, "CORP\\alice", "secret", false);

        // The offline block must turn an unreachable server into the unknown-host toast.
        offline(() -> {
            refresh();
            assertToast(R.string.error_unknown_host);
        });
    }

    @Test
    public void holidaysOfANewCalendarAreFetchedAgainAfterAFailedFetch() throws Exception {
        JSONObject event = server.data.getJSONArray("holidays").getJSONObject(2).getJSONArray("events").getJSONObject(0);
        // remove returns the old value, kept so the title can be put back before the second
        // Refresh.
        Object title = event.remove("Title"); // the server fails the events request of SZX
        refresh();
        assertToast(R.string.error_unknown_host);
        event.put("Title", title);
        refresh();
        // The SZX calendar whose events failed to load is fetched again, though its LastUpdate did
        // not change, and now holds both events.
        assertEquals(2, titles(activity, AppUtils.getCompanyCalendarName("SZX", "CN")).size());
    }

    @Test
    public void refreshAfterAHolidayCalendarMovedToAnotherSite() throws Exception {
        refresh();
        // Moving the third calendar to CAN with a newer LastUpdate makes the next Refresh store it
        // under the CAN calendar name, which then holds its 2 events.
        server.data.getJSONArray("holidays").getJSONObject(2).put("Site", "CAN").put("LastUpdate", "2024-06-01T00:00:00");
        refresh();
        // the holidays' sync completed and the appointments' sync ran after it
        assertToast(R.string.message_no_update);
        assertEquals(2, titles(activity, AppUtils.getCompanyCalendarName("CAN", "CN")).size());
    }

    private void refresh() {
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AndroidHost.settle();
    }
}
