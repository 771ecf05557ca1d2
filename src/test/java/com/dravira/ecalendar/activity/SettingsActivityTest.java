/*
 * Drives the settings screen in Robolectric the way a user would. Each test taps entries in the
 * preference list and picks items in the dialogs they open. It then checks summaries, stored
 * preferences, scheduled alarms, started activities and calendar rows. setUp starts AndroidHost
 * and initialises ASMApp before it builds SettingsActivity, and every action is followed by
 * AndroidHost.settle() before anything is asserted. The helpers look preferences up by the string
 * behind a resource key, so they only work for keys the screen actually holds.
 */
package com.dravira.ecalendar.activity;

import static com.dravira.ecalendar.AlarmUtilsTest.M;
import static com.dravira.ecalendar.AlarmUtilsTest.autoSyncAlarm;
import static com.dravira.ecalendar.AlarmUtilsTest.reminderAlarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravira.common.ASMApp;
import com.dravira.common.AboutActivity;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.asynctask.LoginAndAuthenticateTask;
import com.dravira.stubs.AndroidHost;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        AndroidHost.start();
        app = RuntimeEnvironment.getApplication();
        ASMApp.init(app); // done by the month view at start
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AndroidHost.settle();
    }

    /** Taps the entry in the settings list, as the user does. */
    private void click(int key) {
        // The preference is matched by identity against the adapter's items. If it is not in the
        // list, no click happens and the test carries on without failing here.
        Preference pref = settings.findPreference(settings.getString(key));
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) list.performItemClick(null, i, adapter.getItemId(i));
        }
        AndroidHost.settle();
    }

    private String summary(int key) {
        // String.valueOf turns a null summary into the text "null", so a missing summary fails the
        // following assertEquals instead of throwing.
        return String.valueOf(settings.findPreference(settings.getString(key)).getSummary());
    }

    /**
     * Precondition: tapping the entry must open an AlertDialog, because the item is clicked in
     * whichever dialog Robolectric recorded last. Items count from 0 in the dialog's order; for
     * example, 1 on the auto sync entry gives "Always".
     */
    private void choose(int key, int item) {
        click(key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AndroidHost.settle();
    }

    @Test
    public void showsEntriesAndAutoSyncArmsAlarm() {
        // These are the summaries as they stand right after setUp, before any choice is made.
        assertEquals("English", summary(R.string.pref_language_key));
        assertEquals("Sunday", summary(R.string.pref_startDayOfWeek_key));
        assertEquals("30 days", summary(R.string.pref_manuallySyncPeriod_past_key));
        assertEquals("30 days", summary(R.string.pref_manuallySyncPeriod_future_key));
        assertEquals("Never", summary(R.string.pref_autoSync_key));
        assertEquals("Every 12 hours", summary(R.string.pref_autoSyncPeriod_key));
        assertEquals("Never", summary(R.string.pref_lastUpdated_key));

        choose(R.string.pref_autoSync_key, 1);
        assertEquals("Always", summary(R.string.pref_autoSync_key));
        // The alarm must fire within one M of 12 * 60 * M from now, matching the "Every 12 hours"
        // period still selected. The tolerance of M absorbs the time between arming the alarm and
        // this check.
        assertTrue(Math.abs(autoSyncAlarm(app).triggerAtTime - System.currentTimeMillis() - 12 * 60 * M) < M);

        choose(R.string.pref_autoSyncPeriod_key, 0);
        assertEquals("Every hour", summary(R.string.pref_autoSyncPeriod_key));
        // Changing the period re-arms the alarm at once, so it now lies within M of 60 * M from
        // now.
        assertTrue(Math.abs(autoSyncAlarm(app).triggerAtTime - System.currentTimeMillis() - 60 * M) < M);
        choose(R.string.pref_autoSync_key, 2); // Wi-Fi only: armed too, its time saved for the next boot
        // The trigger time is written under "autoSync_alarm" in the "Main" preferences and must
        // equal the armed alarm's time.
        assertEquals(autoSyncAlarm(app).triggerAtTime, app.getSharedPreferences("Main", 0).getLong("autoSync_alarm", -1));

        choose(R.string.pref_autoSync_key, 0);
        assertNull(autoSyncAlarm(app));
        // Because the default passed is -1, reading 0 shows the key was written as zero on
        // disarming rather than left absent.
        assertEquals(0, app.getSharedPreferences("Main", 0).getLong("autoSync_alarm", -1));
    }

    @Test
    public void entriesStartTheirScreens() {
        // Each tap is checked through the next activity the shadow recorded, by the class name of
        // its component.
        click(R.string.pref_calendars_key);
        assertEquals(CalendarListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(R.string.pref_feedback_key);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(R.string.pref_about_key);
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The recorded About intent is used to really start AboutActivity, whose
        // android.R.id.text1 view must show the version text.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("3.2.0", ((TextView) activity.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void synchronizeAllReplacesEventsAndSetsReminders() {
        // Synchronize all is tapped only after the sign-in task has run and settled.
        new LoginAndAuthenticateTask(settings, null).execute("CORP", "alice", "secret");
        AndroidHost.settle();
        click(R.string.pref_syncAll_key);

        StringBuilder titles = new StringBuilder();
        // Sorting by title makes the rows alphabetical, so the expected string lists the four
        // titles in that order and position 1 is "Project review".
        Cursor events = app.getContentResolver().query(CalendarHelper.URI_EVENTS, null, null, null, "title");
        while (events.moveToNext()) titles.append(events.getString(events.getColumnIndex("title"))).append("; ");
        assertEquals("Company outing; Project review; Team meeting; Training; ", titles.toString());
        events.moveToPosition(1);
        long review = events.getLong(events.getColumnIndex("_id"));
        events.close();

        // Last updated is stored as a string of epoch milliseconds. Once parsed and formatted with
        // a MEDIUM date and a SHORT time, it must equal the summary shown.
        String updated = settings.getPreferenceScreen().getSharedPreferences().getString(settings.getString(R.string.pref_lastUpdated_key), null);
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(Long.parseLong(updated))),
                summary(R.string.pref_lastUpdated_key));

        // A3, in 3 days 14:00-15:30 with a 30-minute reminder
        long start = LocalDate.now().plusDays(3).atTime(14, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // reminderAlarms maps an int key to a trigger time. The negated event id holds the
        // reminder, start - 30 * M, and the plain id holds the event's start itself.
        Map<Integer, Long> alarms = reminderAlarms(app);
        assertEquals(Long.valueOf(start - 30 * M), alarms.get((int) -review));
        assertEquals(Long.valueOf(start), alarms.get((int) review));
    }
}
