package com.dravira.ecalendar.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dravira.common.ASMDevice;
import com.dravira.common.ASMobile;
import com.dravira.common.CryptoUtils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.CalendarViewActivity;
import com.dravira.ecalendar.activity.MonthlyViewActivity;
import com.dravira.ecalendar.db.DbHelper;
import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kobjects.base64.Base64;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-in dialog of the month view's first start (or of Refresh when not signed in).
 * Its static helpers let the other job tests start from a sign-in made as the user makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogFragmentTest {
    private ServiceStandIn server;
    private MonthlyViewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.start();
        activity = start();
    }

    @Test
    public void signInStoresEncryptedCredentialsAndSyncs() {
        // The dialog is fetched before the click, because the test then checks that this same
        // dialog has closed.
        Dialog dialog = loginDialog(activity).getDialog();
        // The checked sync box makes sign-in also synchronise, which the calendar counts at the
        // end of this test depend on.
        submit(activity, "CORP\\alice", "secret", true);

        assertTrue(ShadowToast.showedToast("Signed in."));
        assertFalse(dialog.isShowing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("CORP", prefs.getString("pref_domain", null));
        // Username and password are stored encrypted, while the domain is stored as typed;
        // decrypt() undoes the encryption with the app's key and IV.
        assertEquals("alice", decrypt(prefs.getString("pref_username", null)));
        assertEquals("secret", decrypt(prefs.getString("pref_password", null)));
        // "-1" is what getSecureCode gives when there is no code, as the invalid-session case
        // below shows.
        assertNotEquals("-1", ASMobile.getSecureCode(activity));
        // The device id is also written to the file di in the ASMobile folder, which
        // forgetDeviceId deletes.
        assertTrue(ASMDevice.getInstance().readfile("di", "ASMobile").startsWith("DEV-"));
        assertTrue(activity.getSharedPreferences("Main", 0).getBoolean("valid", false));
        // synchronised after sign in
        assertEquals(4, titles(activity, "My Appointments").size());
        assertTrue(titles(activity, "HKG").contains("Staff Day"));
        // The company calendar's name is derived from the two site codes, so the test asks
        // AppUtils for it rather than spelling it out.
        assertEquals(2, titles(activity, AppUtils.getCompanyCalendarName("SZX", "CN")).size());
    }

    @Test
    public void incompleteAccountIsRefusedWithoutCallingTheServer() {
        // The count is taken first, so the final check proves that none of the refused inputs
        // reached the server.
        int calls = server.requests.size();
        // Each row pairs with the message at the same index in shown: an empty account or
        // password, an account without a backslash, then a blank user part and a lone backslash,
        // where both parts are empty.
        String[][] typed = {{"", "secret"}, {"CORP\\alice", ""}, {"alice", "secret"}, {"CORP\\ ", "secret"}, {"\\", "secret"}};
        int[] shown = {R.string.alert_empty_account_password, R.string.alert_empty_account_password,
                R.string.alert_use_backslash, R.string.alert_empty_domain_username, R.string.alert_empty_domain_username};
        for (int i = 0; i < typed.length; i++) {
            submit(activity, typed[i][0], typed[i][1], true);
            assertToast(shown[i]);
        }
        // Every refusal leaves the dialog open for another try.
        assertTrue(loginDialog(activity).getDialog().isShowing());
        assertEquals(calls, server.requests.size());
    }

    @Test
    public void signInErrorsShowTheirMessage() throws Exception {
        // no secure code yet: LoginAndAuthenticateTask
        submit(activity, "CORP\\alice", "wrong", false);
        // With a wrong password the server refuses the account; an unknown domain gets its own
        // message.
        assertToast(R.string.error_invalid_account);
        submit(activity, "ACME\\alice", "secret", false);
        assertToast(R.string.error_unsupported_domain);
        // The default is true here, so the check passes only if the failed sign-in wrote false.
        assertFalse(activity.getSharedPreferences("Main", 0).getBoolean("valid", true));
        assertTrue(loginDialog(activity).getDialog().isShowing());
        // This sign-in succeeds and sets up the Refresh case that follows.
        submit(activity, "CORP\\alice", "secret", false);

        // signed in once, then found invalid: Refresh asks again, with the stored account filled in (LoginTask)
        activity.getSharedPreferences("Main", 0).edit().putBoolean("valid", false).commit();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AndroidHost.settle();
        assertEquals("CORP\\alice", ((EditText) loginDialog(activity).getDialog().findViewById(R.id.et_account)).getText().toString());
        // Dropping the session on the server makes the next sign-in fail as invalid, and that
        // failure resets the secure code to "-1".
        server.sessions.remove(ASMDevice.getInstance().getSession(activity));
        submit(activity, "CORP\\alice", "secret", false);
        assertToast(R.string.error_invalid_session);
        assertEquals("-1", ASMobile.getSecureCode(activity));

        // With a secure code present but no device id anywhere, sign-in reports an unregistered
        // device.
        ASMobile.setSecureCode(activity, "code");
        forgetDeviceId();
        submit(activity, "CORP\\alice", "secret", false);
        assertToast(R.string.error_device_is_not_registered);
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text does not satisfy
     * the check.
     */
    public static void assertToast(int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** The event id of an appointment in the app's db. */
    public static long eventId(Context context, String guid) {
        DbHelper db = new DbHelper(context);
        Cursor event = db.getEventsByGUID(guid);
        long id = event.getLong(event.getColumnIndex("event_id"));
        event.close();
        db.close();
        return id;
    }

    /**
     * The stored text, the key and the IV are each Base64-decoded before AES decryption, and the
     * bytes are turned into a String with the platform charset.
     */
    private static String decrypt(String stored) {
        return new String(CryptoUtils.aesDecrypt(Base64.decode(stored), Base64.decode(ASMobile.CRYPTO_KEY), Base64.decode(ASMobile.CRYPTO_IV)));
    }

    /** Starts the month view as on the app's first start, with a new session: the sign-in dialog shows. */
    public static MonthlyViewActivity start() throws Exception {
        // HAS_RUN_ONCE is private and static, so it is reached by reflection and set with a null
        // target; clearing it makes the activity act as on its first start.
        Field once = CalendarViewActivity.class.getDeclaredField("HAS_RUN_ONCE");
        once.setAccessible(true);
        once.setBoolean(null, false);
        // Invalidating the device session means a sign-in is needed, so the dialog shows.
        ASMDevice.getInstance().invalidate(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume.
        MonthlyViewActivity activity = Robolectric.buildActivity(MonthlyViewActivity.class).setup().get();
        AndroidHost.settle();
        return activity;
    }

    /** The month view after CORP\alice signed in through its dialog. */
    public static MonthlyViewActivity signedIn(boolean sync) throws Exception {
        // CORP\alice with "secret" is the account that signs in successfully in the tests above.
        MonthlyViewActivity activity = start();
        submit(activity, "CORP\\alice", "secret", sync);
        return activity;
    }

    public static DialogFragment loginDialog(FragmentActivity activity) {
        // The dialog is only found by the "login" tag; this returns null when no such fragment is
        // attached.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
    }

    /** Types into the sign-in dialog and clicks Sign in. */
    public static void submit(FragmentActivity activity, String account, String password, boolean sync) {
        // The cast to AlertDialog is needed to reach the positive button, which is the Sign in
        // button.
        AlertDialog dialog = (AlertDialog) loginDialog(activity).getDialog();
        ((EditText) dialog.findViewById(R.id.et_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.chk_sync)).setChecked(sync);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.settle();
    }

    /** The sorted titles of the events in the app's calendar of that name. */
    public static List<String> titles(Context context, String calendar) {
        List<String> titles = new ArrayList<>();
        // When no calendar of that owner and name exists, the list stays empty and only the
        // calendar cursor is closed.
        Cursor cal = CalendarHelper.getCalendarByOwnerAndName(context, CalendarHelper.CALENDAR_OWNER, calendar);
        if (cal.getCount() > 0) {
            // The last argument sorts by title, which gives the sorted order the helper promises.
            Cursor events = context.getContentResolver().query(CalendarHelper.URI_EVENTS, new String[] {"title"},
                    "calendar_id=?", new String[] {cal.getString(cal.getColumnIndex("_id"))}, "title");
            while (events.moveToNext()) titles.add(events.getString(0));
            events.close();
        }
        cal.close();
        return titles;
    }

    /** The device id is known neither to the device singleton nor on the storage. */
    public static void forgetDeviceId() throws Exception {
        // deviceId is private, so reflection clears it on the singleton; the file delete then
        // removes the stored copy.
        Field id = ASMDevice.class.getDeclaredField("deviceId");
        id.setAccessible(true);
        id.set(ASMDevice.getInstance(), null);
        new File(Environment.getExternalStorageDirectory(), "ASMobile/di").delete();
    }

    /** Runs the steps with the service stand-in stopped, then starts it again (its sessions are new). */
    public static void offline(Runnable steps) {
        ServiceStandIn.start().stop();
        try {
            steps.run();
        } finally {
            ServiceStandIn.start();
            ASMDevice.getInstance().invalidate(RuntimeEnvironment.getApplication());
        }
    }

    /** Puts the server's data back as it was (a copy taken with data.toString()). */
    public static void restore(String saved) throws Exception {
        // Only the keys of the saved copy are put back, so a top-level key added after the copy
        // was taken stays in server.data.
        JSONObject copy = new JSONObject(saved);
        ServiceStandIn server = ServiceStandIn.start();
        for (Iterator<String> keys = copy.keys(); keys.hasNext(); ) {
            String key = keys.next();
            server.data.put(key, copy.get(key));
        }
    }
}
