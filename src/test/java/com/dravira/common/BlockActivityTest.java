/*
 * Robolectric tests of the device gate. A Home activity opens the gate, the gate asks the local
 * service for the device status and the newest version, and it then either continues to Home or
 * holds the user with status text and buttons. setUp installs the required companion package,
 * fixes the device id, re-inits ASMApp and resets the gate's options. tearDown restores the
 * service's status and update entries that tests change. openGate repeats the app's hand-off and
 * waits for the gate's background checks before returning.
 */
package com.dravira.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The device gate, started with BlockActivity.startActivity(activity, frameless). */
@RunWith(RobolectricTestRunner.class)
public class BlockActivityTest {

    /** The app's activity that opens the gate and is continued to. */
    public static class Home extends Activity {}

    private ServiceStandIn server;
    private Application app;
    private JSONObject saved;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.start();
        app = RuntimeEnvironment.getApplication();
        // A full JSON copy of the service data; tearDown puts back only deviceStatus and update
        // from it.
        saved = new JSONObject(server.data.toString());
        // ASMobile, which the gate requires, is installed
        PackageInfo asmobile = new PackageInfo();
        asmobile.packageName = "com.dravira.ASMMobile";
        asmobile.applicationInfo = new ApplicationInfo();
        asmobile.applicationInfo.packageName = asmobile.packageName;
        asmobile.applicationInfo.dataDir = new File(app.getCacheDir(), "asmobile").getPath();
        shadowOf(app.getPackageManager()).installPackage(asmobile);
        ASMDevice.getInstance().setDeviceId("DEV-T1");
        ASMApp.init(app);
        // Resets the options the gate takes through static calls, so each test starts the same
        // way: no child activity registered, update forced, offline mode off.
        BlockActivity.registerChildActivity(null);
        BlockActivity.setForcedUpdate(true);
        BlockActivity.setOfflineMode(false);
        // Cleared last, so requests made during setup are not counted.
        server.requests.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.data.put("deviceStatus", saved.get("deviceStatus"));
        server.data.put("update", saved.get("update"));
    }

    /** Opens the gate from Home as the app does; returns it once its checks have run. */
    private Activity openGate() {
        // Invalidated on every open, so the gate asks the service again and sees a deviceStatus
        // the test has just changed.
        ASMDevice.getInstance().invalidate(app);
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        // The second argument asks for the frameless gate. startActivity only records an intent
        // and finishes Home, so the gate is then built by hand from that intent.
        BlockActivity.startActivity(home, true);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(home.isFinishing());
        Activity gate = Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
        // settle lets the gate's background checks and their callbacks finish before the
        // assertions read its views.
        AndroidHost.settle();
        return gate;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertContinued(Activity gate) {
        // Continuing means the gate has started Home and is finishing itself.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertNotNull("gate did not continue", next);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void activatedDeviceContinuesToTheRegisteredActivity() {
        Activity gate = openGate();
        assertEquals(app.getString(R.string.status_msg_activated), text(gate, R.id.tv_status));
        assertEquals(app.getString(R.string.btn_check_status), text(gate, R.id.bt_action));
        assertContinued(gate);
        assertTrue(server.requests.contains("appLoginLog"));
    }

    @Test
    public void otherStatusesHoldTheUserWithTheirButtons() throws Exception {
        // Each case pairs a status the service reports with the suffix of the expected status_msg_
        // string. "Lost" has no message of its own and expects the unknown one.
        String[][] cases = {{"Registered", "registered"}, {"Deactivated", "deactivated"}, {"Lost", "unknown"}};
        for (String[] c : cases) {
            server.data.put("deviceStatus", c[0]);
            Activity gate = openGate();
            int message = app.getResources().getIdentifier("status_msg_" + c[1], "string", app.getPackageName());
            assertEquals(c[0], app.getString(message), text(gate, R.id.tv_status));
            assertEquals(app.getString(R.string.btn_check_status), text(gate, R.id.bt_action));
            assertTrue(gate.findViewById(R.id.bt_action).isEnabled());
            // Activate and register are shown only for a deactivated device; the other statuses
            // leave them invisible.
            int shown = c[0].equals("Deactivated") ? View.VISIBLE : View.INVISIBLE;
            assertEquals(shown, gate.findViewById(R.id.bt_activate).getVisibility());
            assertEquals(shown, gate.findViewById(R.id.bt_register).getVisibility());
            assertNull(shadowOf(gate).getNextStartedActivity());
            assertFalse(gate.isFinishing());
        }
        // Once the device is activated, Check status lets the user through
        server.data.put("deviceStatus", "Registered");
        Activity gate = openGate();
        server.data.put("deviceStatus", "Activated");
        gate.findViewById(R.id.bt_action).performClick();
        AndroidHost.settle();
        assertContinued(gate);
    }

    @Test
    public void newerVersionOffersUpdateAndSkipOnlyWhenNotForced() throws Exception {
        server.setNewestVersion("3.4.0");
        server.data.getJSONObject("update").put("forceupdate", "true");
        Activity gate = openGate();
        // A forced newer version turns the main button into Update, shows the update notice and
        // the what's-new button, hides the skip button and keeps the user on the gate.
        assertEquals(app.getString(R.string.btn_update), text(gate, R.id.bt_action));
        assertEquals(View.VISIBLE, gate.findViewById(R.id.tv_update).getVisibility());
        assertEquals(View.INVISIBLE, gate.findViewById(R.id.bt_bypass).getVisibility());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertEquals(View.VISIBLE, gate.findViewById(R.id.bt_whats_new).getVisibility());
        // Update saves the stand-in's installation file in the app's cache and lends it to the installer
        File apk = new File(app.getCacheDir(), "ASMTemp/ecalendar-3.4.0.apk");
        // Deleted first, so the later length check proves that this click wrote the file.
        apk.delete();
        gate.findViewById(R.id.bt_action).performClick();
        AndroidHost.settle();
        Intent install = shadowOf(gate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI, not a file path, whose authority is the package name
        // plus ".updates"; the read-permission flag lets it open that URI.
        assertEquals("content://com.dravira.ecalendar.updates/updates/ecalendar-3.4.0.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(apk.length() > 0);

        // With forceupdate set to false, the skip button appears and skipping continues to Home.
        server.data.getJSONObject("update").put("forceupdate", "false");
        gate = openGate();
        assertEquals(View.VISIBLE, gate.findViewById(R.id.bt_bypass).getVisibility());
        gate.findViewById(R.id.bt_bypass).performClick();
        AndroidHost.settle();
        assertContinued(gate);
    }

    @Test
    public void failedUpdateDownloadSaysSoAndLetsTheUserRetry() throws Exception {
        server.setNewestVersion("3.4.0");
        server.data.getJSONObject("update").put("forceupdate", "true");
        Activity gate = openGate();
        // Stopped after the gate has opened, so only the Update download fails.
        server.stop();
        gate.findViewById(R.id.bt_action).performClick();
        AndroidHost.settle();
        assertNull(shadowOf(gate).getNextStartedActivity());
        // The gate reports the failure, re-enables the button for another try and hides its
        // progress bar.
        assertEquals("Failed to download the installation file.", text(gate, R.id.tv_status));
        assertTrue(gate.findViewById(R.id.bt_action).isEnabled());
        assertEquals(View.GONE, gate.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void activateOnAPhoneOpensThePhonePage() throws Exception {
        server.data.put("deviceStatus", "Deactivated");
        Activity gate = openGate();
        gate.findViewById(R.id.bt_activate).performClick();
        // The expected URL is the ATS store address, then the phone device-management page, then
        // the device status as a query parameter.
        assertEquals(app.getString(R.string.AppStore_ATS_URL) + app.getString(R.string.AppStore_Page_ManageDevice_Phone)
                + "?status=Deactivated", shadowOf(gate).getNextStartedActivity().getDataString());
    }

    @Test
    public void gateRefusesWithoutASMobileOrWhenLaunchedDirectly() {
        // Without the companion package the gate is not started, and an alert says the package is
        // required.
        shadowOf(app.getPackageManager()).removePackage("com.dravira.ASMMobile");
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        BlockActivity.startActivity(home, true);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.asmobile_not_installed_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Built without the intent that startActivity makes, the gate finishes at once and shows
        // an "Illegal launching" toast.
        Activity gate = Robolectric.buildActivity(BlockActivity.class).setup().get();
        assertTrue(gate.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Illegal launching"));
    }
}
