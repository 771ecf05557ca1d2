/*
 * Walks the attendee alert flow end to end. The event detail's alert item opens the alert screen
 * with a message built from the event. The select button opens the attendee picker for a result,
 * and sending posts one alert to the server object that AndroidHost.start returns. The event began
 * ten minutes ago, runs an hour and has two selectable attendees.
 */
package com.dravira.ecalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.dravira.ecalendar.R;
import com.dravira.ecalendar.db.DbHelper;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertAttendeeActivityTest {
    private ServiceStandIn server;
    private long event;

    @Before
    public void setUp() {
        server = AndroidHost.start();
        // In progress, with Bob Chan and Carol Wong to pick, and a visitor who cannot be alerted
        event = EventDetailActivityTest.company(MonthlyViewActivityTest.displayed(), -10, 60, 15, true);
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        // This extra attendee has no id and is not selectable, so the picker's count of 2 shows it
        // is left out.
        db.insertAttendee(event, null, "Visitor Lee", null, false, false);
        db.close();
    }

    /**
     * Runs both create and prepare on a fresh menu, since prepare may hide or disable items; true
     * only when the item is both visible and enabled.
     */
    private static boolean enabled(Activity activity, int item) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isVisible() && menu.findItem(item).isEnabled();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void alertFromEventDetailReachesPickedAttendees() {
        EventDetailActivity detail = EventDetailActivityTest.open(event);
        shadowOf(detail).clickMenuItem(R.id.action_alert);
        AlertAttendeeActivity alert = Robolectric.buildActivity(AlertAttendeeActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // The default message is built from the event's location.
        assertEquals("Call has started at Room 7. Please join.", text(alert, R.id.et_message));
        // Send stays off until a recipient is picked.
        assertFalse(enabled(alert, R.id.action_send));

        alert.findViewById(R.id.bt_select).performClick();
        Intent pick = shadowOf(alert).getNextStartedActivityForResult().intent;
        AttendeeListActivity list = Robolectric.buildActivity(AttendeeListActivity.class, pick).setup().get();
        assertEquals(2, list.getListAdapter().getCount());
        assertFalse(enabled(list, R.id.action_done));
        // Tapping the first row picks it, which turns on Done.
        list.getListView().performItemClick(null, 0, list.getListAdapter().getItemId(0));
        assertTrue(enabled(list, R.id.action_done));
        shadowOf(list).clickMenuItem(R.id.action_done);
        // The picker's result is delivered by hand, using the picker's own result code and intent.
        shadowOf(alert).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("Bob Chan", text(alert, R.id.et_recipient));
        assertTrue(enabled(alert, R.id.action_send));

        EditText message = alert.findViewById(R.id.et_message);
        message.setText("");
        // Counted before sending, so the new alert is found at index sent whatever earlier tests
        // posted.
        int sent = server.alerts.size();
        // An empty message is refused with a toast, and the count check further down shows that
        // nothing was posted for it.
        shadowOf(alert).clickMenuItem(R.id.action_send);
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
        message.setText("Starting now");
        shadowOf(alert).clickMenuItem(R.id.action_send);
        AndroidHost.settle();
        assertEquals(sent + 1, server.alerts.size());
        Map<String, String> call = server.alerts.get(sent);
        // The alert carries the picked attendee's badge value and the edited text, not the default
        // message.
        assertEquals("E1002", call.get("Badge"));
        assertEquals("Starting now", call.get("MsgContent"));
        assertEquals("Sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(alert.isFinishing());
    }
}
