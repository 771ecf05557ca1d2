/*
 * Exercises the system menu of the month view. The menu item opens a dialog listing the server's
 * systems, and picking one fetches that system's events, which are printed to standard output and
 * confirmed by a toast. The server object from AndroidHost.start has its data, sessions and
 * requests changed or read directly to produce the empty, expired-session and success cases.
 */
package com.dravira.ecalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dravira.ecalendar.R;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemListTest {
    private ServiceStandIn server;
    private MonthlyViewActivity activity;

    @Before
    public void setUp() {
        server = AndroidHost.start();
        activity = Robolectric.buildActivity(MonthlyViewActivity.class).setup().get();
        AndroidHost.settle();
    }

    private void menuSystem() {
        shadowOf(activity).clickMenuItem(R.id.action_system);
        AndroidHost.settle();
    }

    @Test
    public void listsSystemsAndFetchesPickedSystemsEvents() {
        menuSystem();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        // The dialog's adapter must hold exactly two rows, checked in order through the text1 view
        // of each row.
        assertEquals(2, adapter.getCount());
        for (int i = 0; i < 2; i++) {
            TextView row = (TextView) adapter.getView(i, null, dialog.getListView()).findViewById(android.R.id.text1);
            assertEquals(i == 0 ? "Payroll" : "Helpdesk", row.getText().toString());
        }

        // GetSystemEventTask prints the fetched events
        PrintStream out = System.out;
        // Autoflush is on so each println lands in the buffer as it is written. System.out is put
        // back in finally even if the click throws, so later tests still print normally.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            shadowOf(dialog).clickOnItem(0);
            AndroidHost.settle();
        } finally {
            System.setOut(out);
        }
        // The request log must show the event call reached the server.
        assertTrue(server.requests.contains("GetSystemEvent"));
        assertTrue(printed.toString(), printed.toString().contains("E1PayrollPayroll runMonthly run"));
        assertTrue(printed.toString(), printed.toString().contains("E2PayrollPayroll closing"));
        // The printed output must not mention E3 at all.
        assertFalse(printed.toString(), printed.toString().contains("E3"));
        assertEquals("Event GET!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSystemsOrExpiredSessionShowToast() throws Exception {
        JSONArray systems = server.data.getJSONArray("systems");
        // Emptying the list is undone in finally, so the session cases below see the systems again
        // even if the menu call fails.
        server.data.put("systems", new JSONArray());
        try {
            menuSystem();
        } finally {
            server.data.put("systems", systems);
        }
        assertEquals(activity.getString(R.string.no_system_detail), ShadowToast.getTextOfLatestToast());

        // Clearing every session makes the session the app holds unknown to the server on its next
        // call.
        server.sessions.clear();
        menuSystem();
        assertEquals(activity.getString(R.string.error_invalid_session), ShadowToast.getTextOfLatestToast());
        // The session was dropped: the next call gets a new one and succeeds
        menuSystem();
        assertEquals(activity.getString(R.string.message_done_synchronizing), ShadowToast.getTextOfLatestToast());
    }
}
