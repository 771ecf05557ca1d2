package com.dravira.ecalendar.service;

import static com.dravira.ecalendar.dialog.LoginDialogFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.dravira.common.ASMDevice;
import com.dravira.ecalendar.R;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

/** The auto-sync alarm's AutoSyncService, after CORP\alice signed in through the dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoSyncServiceTest.RecordingNotificationManager.class)
public class AutoSyncServiceTest {

    /** Keeps the text of every notification posted, in the order the user saw them. */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        /**
         * The list is static, so it lasts across tests; setUp clears it after signing in, so
         * notifications from sign-in are not counted.
         */
        static final List<String> texts = new ArrayList<>();

        @Override
        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            // String.valueOf turns a missing text extra into "null"; the super call keeps the
            // normal shadow's record of the notification.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
            super.notify(tag, id, notification);
        }
    }

    private ServiceStandIn server;
    private String saved;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.start();
        // The snapshot is taken before sign-in changes anything.
        saved = server.data.toString();
        app = RuntimeEnvironment.getApplication();
        // false leaves the sync box unchecked, so only the service fills the calendar.
        signedIn(false);
        RecordingNotificationManager.texts.clear();
    }

    @After
    public void tearDown() throws Exception {
        restore(saved);
    }

    @Test
    public void deltaSyncsWithProgressThenSchedulesTheNextRun() {
        autoSync("always");
        // Four appointments, the same count that sign-in with sync produces.
        assertEquals(4, titles(app, "My Appointments").size());
        List<String> texts = RecordingNotificationManager.texts;
        assertEquals(app.getString(R.string.message_synchronizing_events), texts.get(0));
        // Each event gets a progress text, "Processing event n of m", between the first message
        // and the last.
        assertTrue(texts.contains("Processing event 4 of 4"));
        assertEquals(app.getString(R.string.message_done_synchronizing), texts.get(texts.size() - 1));
        // The next run is expected 12 hours from now, within a delta of one minute.
        assertEquals(new Date().getTime() + 12 * 3600 * 1000L, nextRun().triggerAtTime, 60 * 1000);
    }

    @Test
    public void runsOnlyWhenAllowed() throws Exception {
        // Wifi is off for the first two runs: "never" sets no alarm, and "wifi" still sets one.
        wifi(false);
        autoSync("never");
        assertNull(nextRun());
        autoSync("wifi");
        assertNotNull(nextRun());
        app.getSharedPreferences("Main", 0).edit().putBoolean("valid", false).commit();
        autoSync("always");
        // The list was cleared in setUp, so this shows that neither the wifi-only run without wifi
        // nor the run with valid false posted anything.
        assertTrue(RecordingNotificationManager.texts.isEmpty());
        assertTrue(titles(app, "My Appointments").isEmpty());

        app.getSharedPreferences("Main", 0).edit().putBoolean("valid", true).commit();
        wifi(true);
        autoSync("wifi");
        assertEquals(4, titles(app, "My Appointments").size());

        // an expired session says so; a password the server no longer takes stops the next runs
        List<String> texts = RecordingNotificationManager.texts;
        // Removing the session on the server makes the run end with the invalid-session message.
        server.sessions.remove(ASMDevice.getInstance().getSession(app));
        autoSync("always");
        assertEquals(app.getString(R.string.error_invalid_session), texts.get(texts.size() - 1));
        server.data.getJSONArray("users").getJSONObject(0).put("password", "changed");
        autoSync("always");
        assertEquals(app.getString(R.string.error_invalid_account), texts.get(texts.size() - 1));
        assertFalse(app.getSharedPreferences("Main", 0).getBoolean("valid", true));
    }

    private void autoSync(String setting) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_autoSync_key), setting).commit();
        // handleIntent runs the service's work on the test thread; settle then runs whatever it
        // left queued.
        Robolectric.buildIntentService(AutoSyncService.class, new Intent(app, AutoSyncService.class)).create().handleIntent();
        AndroidHost.settle();
    }

    private void wifi(boolean connected) {
        // connected sets both the detailed state and the isConnected flag of the wifi network
        // info.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** The alarm that starts AutoSyncService, if one is set. */
    private ScheduledAlarm nextRun() {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Reminder alarms do not start a service, so the first alarm that starts one is taken
            // as the auto-sync alarm; null means none is set.
            if (shadowOf(alarm.operation).isService()) return alarm;
        }
        return null;
    }
}
