/*
 * Runs DeltaSyncPersonalEventsTask against the server data from AndroidHost.start and edits that
 * data between runs. It then checks which appointments, attendees and reminders end up stored, and
 * the toast each outcome shows. setUp keeps the data as a JSON string and signs in through
 * signedIn; tearDown restores the string so one test's edits cannot leak into the next. Each
 * deltaSync call runs the task and settles before the checks.
 */
package com.dravira.ecalendar.asynctask;

import static com.dravira.ecalendar.dialog.LoginDialogFragmentTest.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import com.dravira.common.ASMDevice;
import com.dravira.common.ASMobile;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.MonthlyViewActivity;
import com.dravira.ecalendar.db.DbHelper;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The delta sync of Refresh and auto sync: New / Update / Cancel as the server's data changes, and the errors it shows. */
@RunWith(RobolectricTestRunner.class)
public class DeltaSyncPersonalEventsTaskTest {
    private ServiceStandIn server;
    private String saved;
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
    }

    @Test
    public void appliesNewUpdateAndCancel() throws Exception {
        deltaSync();
        assertEquals(Arrays.asList("Company outing", "Project review", "Team meeting", "Training"), titles(activity, "My Appointments"));
        long a1 = eventId(activity, "A1");

        JSONArray appointments = server.data.getJSONArray("users").getJSONObject(0).getJSONArray("appointments");
        // The later LastModifiedTime is what lets a delta sync notice the new subject.
        appointments.getJSONObject(0).put("Subject", "Team meeting moved").put("LastModifiedTime", "2024-02-01T08:00:00");
        // A5, a copy of the third appointment titled Lunch, is appended at the end. The remove(3)
        // below therefore still drops the fourth original entry, whose GUID A4 must vanish and
        // whose title "Training" leaves the list.
        appointments.put(new JSONObject(appointments.getJSONObject(2).toString()).put("ID", "A5").put("Subject", "Lunch"));
        appointments.remove(3);
        deltaSync();
        assertToast(R.string.message_done_synchronizing);
        assertEquals(Arrays.asList("Company outing", "Lunch", "Project review", "Team meeting moved"), titles(activity, "My Appointments"));
        // A1 keeps the same row id, so the change is applied in place rather than by delete and
        // insert. Its three attendees and single 15-minute reminder stay attached.
        assertEquals(a1, eventId(activity, "A1"));
        DbHelper db = new DbHelper(activity);
        assertEquals(3, db.getAttendeesByEventId(a1).getCount());
        Cursor reminder = db.getReminderByEventId(a1);
        assertEquals(1, reminder.getCount());
        assertEquals(15, reminder.getInt(reminder.getColumnIndex("minutes")));
        assertEquals(0, db.getEventsByGUID("A4").getCount());
        db.close();

        // A run with nothing changed since the previous one must report no update.
        deltaSync();
        assertToast(R.string.message_no_update);
    }

    @Test
    public void serverRefusalsShowTheirMessage() throws Exception {
        JSONArray users = server.data.getJSONArray("users");
        users.getJSONObject(0).put("password", "changed");
        deltaSync();
        assertToast(R.string.error_invalid_account);
        // A wrong password shows invalid account and writes false to the "valid" flag; the default
        // of true is what makes this check meaningful.
        assertFalse(activity.getSharedPreferences("Main", 0).getBoolean("valid", true));

        restore(saved);
        users = server.data.getJSONArray("users");
        // Every user's domain is changed, so whichever account is signed in meets an unsupported
        // domain.
        for (int i = 0; i < users.length(); i++) users.getJSONObject(i).put("domain", "NEWCORP");
        deltaSync();
        assertToast(R.string.error_unsupported_domain);

        restore(saved);
        server.sessions.remove(ASMDevice.getInstance().getSession(activity));
        deltaSync();
        assertToast(R.string.error_invalid_session);
        // Besides the toast, an invalid session resets the secure code to "-1".
        assertEquals("-1", ASMobile.getSecureCode(activity));

        forgetDeviceId();
        deltaSync();
        assertToast(R.string.error_device_is_not_registered);
    }

    @Test
    public void allDayAppointmentKeepsItsDayInSummerTime() throws Exception {
        TimeZone zone = TimeZone.getDefault(), berlin = TimeZone.getTimeZone("Europe/Berlin");
        // Berlin is used when it is in daylight time now, and otherwise Sydney, whose summer time
        // falls in the other half of the year, so the all-day event is handled under a summer-time
        // offset.
        TimeZone.setDefault(berlin.inDaylightTime(new Date()) ? berlin : TimeZone.getTimeZone("Australia/Sydney"));
        try {
            deltaSync();
            Cursor event = CalendarHelper.getEventById(activity, eventId(activity, "A2"));
            // An all-day start is stored as midnight UTC of its date. A2 must start at tomorrow's
            // 00:00 UTC, not at a time shifted by the local offset.
            assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                    event.getLong(event.getColumnIndex("dtstart")));
            event.close();
        } finally {
            // The default zone is JVM-wide, so it is put back in finally whatever the assertions
            // do.
            TimeZone.setDefault(zone);
        }
    }

    private void deltaSync() {
        new DeltaSyncPersonalEventsTask(activity, activity).execute();
        AndroidHost.settle();
    }
}
