/*
 * Checks the calendar list screen, which shows calendars in three groups with a check each, under
 * Robolectric. By the time the screen is destroyed, the checked ones are saved to the
 * "display_calendar" preference. setUp recreates the state after a first start: the app's calendar
 * exists and is displayed, and a device calendar is added through the calendar provider. Holiday
 * calendars come from the server object's "holidays" data, which is fetched when the screen opens.
 * shown and saved turn the screen's state and the saved state into strings for comparison.
 */
package com.dravira.ecalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dravira.common.ASMApp;
import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.PrefHelper;
import com.dravira.ecalendar.R;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalendarListActivityTest {
    private ServiceStandIn server;
    private JSONArray holidays;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.start();
        // A deep copy made through the JSON text. The update test appends to the live array, and
        // tearDown puts this copy back.
        holidays = new JSONArray(server.data.getJSONArray("holidays").toString());
        app = RuntimeEnvironment.getApplication();
        ASMApp.init(app); // done by the month view at start
        // As after the first start: "My Appointments" exists and is displayed; the device has a calendar of its own
        long mine = CalendarHelper.insertCalendarIfNotExist(app, "My Appointments", Color.RED);
        // Ids are stored as text separated by spaces, which is the form saved() splits.
        app.getSharedPreferences("Main", 0).edit().putString("display_calendar", String.valueOf(mine)).commit();
        ContentValues own = new ContentValues();
        own.put("name", "Personal");
        own.put("calendar_displayName", "Personal");
        own.put("ownerAccount", "me@example.com");
        own.put("calendar_color", Color.BLUE);
        // This device calendar shows up as the only member of the third group in every shown
        // string.
        app.getContentResolver().insert(CalendarHelper.URI_CALENDARS, own);
    }

    @After
    public void tearDown() throws Exception {
        server.data.put("holidays", holidays);
    }

    private ActivityController<CalendarListActivity> open() {
        ActivityController<CalendarListActivity> controller = Robolectric.buildActivity(CalendarListActivity.class).setup();
        // Settling lets the holiday fetch started on opening finish before the list is read.
        AndroidHost.settle();
        return controller;
    }

    /** The groups' calendars as shown (groups split by "|"), each followed by + (checked) or - (not). */
    private static String shown(CalendarListActivity activity) {
        ExpandableListView list = activity.getExpandableListView();
        ExpandableListAdapter adapter = activity.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                Cursor child = (Cursor) adapter.getChild(i, j);
                // The check state is read from the list view at the flat position of group i,
                // child j, not from the cursor.
                sb.append(child.getString(child.getColumnIndex("calendar_displayName")))
                        .append(list.isItemChecked(WidgetUtils.getListViewPosition(list, i, j)) ? "+ " : "- ");
            }
            sb.append("|");
        }
        return sb.toString();
    }

    /** Names of the calendars saved as displayed, sorted; "-1" stands for none. */
    private String saved() {
        String ids = app.getSharedPreferences("Main", 0).getString("display_calendar", "");
        // -1 is what the screen saves when nothing is checked, so it is returned as is instead of
        // being put into a query.
        if (ids.equals("-1")) return ids;
        // Spaces become commas for the IN list, so "3 5 7" becomes _id IN (3,5,7); the expected
        // strings list the names alphabetically.
        Cursor c = CalendarHelper.getCalendarsByUserQuery(app, "_id IN (" + ids.replace(' ', ',') + ")");
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) names.append(c.getString(c.getColumnIndex("calendar_displayName"))).append("; ");
        c.close();
        return names.toString();
    }

    @Test
    public void listsThreeGroupsAndKeepsSelection() {
        ActivityController<CalendarListActivity> controller = open();
        CalendarListActivity activity = controller.get();
        // Holidays fetched on opening are new, so displayed; for English, HKG's English calendar and SZX's only one
        assertEquals("My Appointments+ |HKG+ SZX (中文)+ |Personal- |", shown(activity));

        ExpandableListView list = activity.getExpandableListView();
        // Group 1 child 1 is SZX's calendar and group 2 child 0 is the device calendar; the clicks
        // uncheck the first and check the second.
        list.performItemClick(null, WidgetUtils.getListViewPosition(list, 1, 1), 0);
        list.performItemClick(null, WidgetUtils.getListViewPosition(list, 2, 0), 0);
        // The selection is read only after destroy, by which point the screen has saved it.
        controller.pause().stop().destroy();
        assertEquals("HKG; My Appointments; Personal; ", saved());

        // A fresh activity reads the saved selection back.
        assertEquals("My Appointments+ |HKG+ SZX (中文)- |Personal+ |", shown(open().get()));
    }

    @Test
    public void selectAndDeselectAll() {
        ActivityController<CalendarListActivity> controller = open();
        CalendarListActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_deselectAll);
        assertEquals("My Appointments- |HKG- SZX (中文)- |Personal- |", shown(activity));
        // Select all checks every calendar in every group, and all four are saved.
        shadowOf(activity).clickMenuItem(R.id.action_selectAll);
        assertEquals("My Appointments+ |HKG+ SZX (中文)+ |Personal+ |", shown(activity));
        controller.pause().stop().destroy();
        assertEquals("HKG; My Appointments; Personal; SZX (中文); ", saved());

        controller = open();
        shadowOf(controller.get()).clickMenuItem(R.id.action_deselectAll);
        controller.pause().stop().destroy();
        // With nothing checked, the saved value is -1.
        assertEquals("-1", saved());

        // A holiday calendar a sync then adds ("-1 id") shows checked
        PrefHelper.addDisplayCalendar(app, CalendarHelper.insertCalendarIfNotExist(app, "HKG", 0));
        // Only HKG comes back checked, and the others stay unchecked as saved.
        assertEquals("My Appointments- |HKG+ SZX (中文)- |Personal- |", shown(open().get()));
    }

    @Test
    public void checkForUpdateAddsNewHolidayCalendar() throws Exception {
        ActivityController<CalendarListActivity> controller = open();
        // Appends a fourth holiday entry for another site, so the update check should add a new
        // calendar, shown under its site code.
        server.data.getJSONArray("holidays").put(new JSONObject().put("ID", "H4").put("CalendarName", "Macau Holidays")
                .put("CompanyCode", "DRV").put("Site", "MFM").put("Language", "EN").put("LastUpdate", "2024-01-01T00:00:00")
                .put("events", new JSONArray().put(new JSONObject().put("Title", "Macau Day").put("dayOffset", 4))));
        // the user's changes made before stay
        ExpandableListView list = controller.get().getExpandableListView();
        list.performItemClick(null, WidgetUtils.getListViewPosition(list, 1, 1), 0);
        list.performItemClick(null, WidgetUtils.getListViewPosition(list, 2, 0), 0);
        // The update check runs in the background, so the test settles before reading.
        shadowOf(controller.get()).clickMenuItem(R.id.action_checkUpdate);
        AndroidHost.settle();
        // MFM joins the holiday group checked, while the two clicks made before the check keep
        // their state.
        assertEquals("My Appointments+ |HKG+ MFM+ SZX (中文)- |Personal+ |", shown(controller.get()));
        controller.pause().stop().destroy();
        assertEquals("HKG; MFM; My Appointments; Personal; ", saved());
    }
}
