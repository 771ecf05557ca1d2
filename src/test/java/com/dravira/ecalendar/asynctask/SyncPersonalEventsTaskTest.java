/*
 * Opens SettingsActivity over a signed-in month view, taps Synchronize all, and then reads the
 * database and calendar. The checks show that SyncPersonalEventsTask rebuilt the appointments from
 * the server data rather than merging changes. signedIn(true) starts with appointments already
 * present, so an old row id such as A3's can be compared with the rows after the sync. The server
 * data is kept as a string in setUp and restored in tearDown.
 */
package com.dravira.ecalendar.asynctask;

import static com.dravira.ecalendar.dialog.LoginDialogFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.widget.ListView;

import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.MonthlyViewActivity;
import com.dravira.ecalendar.activity.SettingsActivity;
import com.dravira.ecalendar.db.DbHelper;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings > Synchronize all: SyncPersonalEventsTask replaces all appointments, attendees and reminders. */
@RunWith(RobolectricTestRunner.class)
public class SyncPersonalEventsTaskTest {
    private ServiceStandIn server;
    private String saved;
    private MonthlyViewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.start();
        saved = server.data.toString();
        activity = signedIn(true);
    }

    @After
    public void tearDown() throws Exception {
        restore(saved);
    }

    @Test
    public void synchronizeAllReplacesAppointments() throws Exception {
        long oldA3 = eventId(activity, "A3");
        JSONArray appointments = server.data.getJSONArray("users").getJSONObject(0).getJSONArray("appointments");
        // same LastModifiedTime: a delta sync would not see the new subject
        appointments.getJSONObject(0).put("Subject", "Team meeting moved");
        // Dropping the third appointment removes Project review, and its attendees must go with
        // it.
        appointments.remove(2);
        synchronizeAll();

        assertToast(R.string.message_done_synchronizing);
        assertEquals(Arrays.asList("Company outing", "Team meeting moved", "Training"), titles(activity, "My Appointments"));
        DbHelper db = new DbHelper(activity);
        // getAllEvents counts 3 rows, so none of the previous set is left beside the new one.
        assertEquals(3, db.getAllEvents().getCount());
        long a1 = eventId(activity, "A1");
        assertEquals(3, db.getAttendeesByEventId(a1).getCount());
        // The old A3 row id must have no attendees left.
        assertEquals(0, db.getAttendeesByEventId(oldA3).getCount());
        Cursor reminder = db.getReminderByEventId(a1);
        assertEquals(15, reminder.getInt(reminder.getColumnIndex("minutes")));
        db.close();
    }

    @Test
    public void synchronizeAllWithoutServerKeepsDataAndOffersTheSettings() {
        offline(() -> {
            SettingsActivity settings = synchronizeAll();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(settings.getString(R.string.error_unknown_host_sync), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AndroidHost.settle();
            // The positive button must start SettingsActivity again.
            assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        });
        // Checked after the offline block: the four appointments from sign-in are still there, so
        // a failed Synchronize all removes nothing.
        assertEquals(4, titles(activity, "My Appointments").size());
    }

    /**
     * Builds a fresh SettingsActivity each time and returns it, so callers can inspect its dialog
     * and the activities it starts.
     */
    private SettingsActivity synchronizeAll() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AndroidHost.settle();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items are matched by key, and the instanceof test skips any adapter item that is not
            // a Preference. The position is passed as the item id.
            if (item instanceof Preference && settings.getString(R.string.pref_syncAll_key).equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        AndroidHost.settle();
        return settings;
    }
}
