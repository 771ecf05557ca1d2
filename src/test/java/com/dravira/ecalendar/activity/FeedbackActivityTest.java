/*
 * Tests the feedback screen. Text typed into the feedback box is sent with the send button and
 * confirmed in a dialog. It is then posted to the server object with the app's name and version,
 * the OS and the device model appended. send types, clicks and settles; empty text and a missing
 * network are refused with a toast before any dialog or request.
 */
package com.dravira.ecalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.dravira.common.ASMApp;
import com.dravira.ecalendar.R;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private ServiceStandIn server;
    private FeedbackActivity activity;

    @Before
    public void setUp() {
        server = AndroidHost.start();
        ASMApp.init(RuntimeEnvironment.getApplication()); // done by the month view at start
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.et_feedback)).setText(text);
        activity.findViewById(R.id.bt_send).performClick();
        AndroidHost.settle();
    }

    @Test
    public void postsMessageWithAppOsAndModel() {
        // The header shows the app name with its version.
        assertEquals("eCalendar v3.2.0", ((TextView) activity.findViewById(R.id.tv_app_name)).getText().toString());
        // Counted first, so the new post is found at index before.
        int before = server.feedback.size();
        send("The agenda is great");
        // Sending first asks for confirmation, and the post happens only after the positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.settle();

        assertEquals(before + 1, server.feedback.size());
        Map<String, String> posted = server.feedback.get(before);
        assertEquals("eCalendar", posted.get("AppID"));
        // The typed text is followed by a specification block; the OS and model parts come from
        // Robolectric's Build values, so they are read here rather than written out.
        assertEquals("Feedback:\nThe agenda is great\n\nSpecification:\nApplication: eCalendar v3.2.0\nOS version: Android "
                + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")\nModel: " + Build.MANUFACTURER + " " + Build.MODEL,
                posted.get("Message"));
        assertEquals(activity.getString(R.string.message_feedback_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrOfflineMessageIsRefused() {
        int before = server.requests.size();
        send("");
        assertEquals(activity.getString(R.string.message_empty_feedback), ShadowToast.getTextOfLatestToast());
        // An empty message gets no confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // With both network types cleared, the activity sees no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        send("Hello");
        assertEquals(activity.getString(R.string.message_no_network_connection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Checked over all requests, not only feedback posts, so nothing at all reached the server
        // in either case.
        assertEquals(before, server.requests.size());
    }
}
