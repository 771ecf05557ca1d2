/*
 * Runs one background auto-sync of the user's appointments against a SOAP web service. Before
 * anything else, it checks a stored validity flag and the auto-sync preference together with the
 * current connection. When allowed, it posts an ongoing progress notification and sends
 * credentials, a date window and the local appointments as JSON. Each returned New, Update or
 * Cancel change is applied to the calendar provider, the local DbHelper tables and the reminder
 * alarms. The outcome code is mapped to a final message, and the next sync alarm is scheduled.
 * mBuilder and mNotifMan are set by preNotification and are shared by the progress and result
 * updates, so that call must come first.
 */
package com.dravira.ecalendar.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.dravira.common.ASMApp;
import com.dravira.common.ASMDevice;
import com.dravira.common.ASMobile;
import com.dravira.common.CryptoUtils;
import com.dravira.common.DateTimeUtils;
import com.dravira.common.DbUtils;
import com.dravira.common.Utils;
import com.dravira.ecalendar.AlarmUtils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.db.DbHelper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class AutoSyncService extends IntentService {
    /**
     * One id serves the progress, result and cleanup calls, so each post replaces the previous
     * notification.
     */
    private static final int NOTIFICATION_ID = 0;

    /**
     * Kept across calls so progress and result updates reuse the title, icons and flags set in
     * preNotification.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifMan;


    public AutoSyncService() {
        super("AutoSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If syncing is not allowed, nothing is fetched, but the next alarm is still scheduled so
        // the check repeats later.
        if (allowAutoSync()) {
            init();
            preNotification();
            int result = syncPersonalEvent();
            postNotification(result);
        } else {
            AlarmUtils.setAutoSync(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mNotifMan stays null when allowAutoSync refused, since preNotification never ran.
        if (mNotifMan != null)
            mNotifMan.cancel(NOTIFICATION_ID);
    }

    private void init() {
        Utils.setTestingMode(AppUtils.INTERNAL_MODE);
        // init ASM Application other libraries
        ASMApp.init(this);
    }

    private void preNotification() {
        mBuilder = new NotificationCompat.Builder(this, "events");
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        mBuilder.setContentTitle(getString(R.string.pref_autoSync_title));
        mBuilder.setContentText(getString(R.string.message_synchronizing_events));
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // An indeterminate bar is shown until the number of returned changes is known.
        mBuilder.setProgress(0, 0, true);
        mBuilder.setTicker(getString(R.string.pref_autoSync_title));
        mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification left under this id before posting the fresh one.
        mNotifMan.cancel(NOTIFICATION_ID);
        mNotifMan.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * values[0] is the zero-based change index and values[1] the total. With i=0 and count=5, the
     * text and bar read 1 of 5.
     */
    private void updateProgressNotification(Integer... values) {
        String notifContent = String.format(Locale.getDefault(), getString(R.string.message_processing_events), values[0] + 1, values[1]);
        mBuilder.setContentText(notifContent);
        mBuilder.setProgress(values[1], values[0] + 1, false);
        mNotifMan.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private int syncPersonalEvent() {
        String url = AppUtils.getWebServiceUrl(this);
        String nameSpace = AppUtils.getWebServiceNameSpace(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AutoSyncService.this);
        String domain = prefs.getString(getString(R.string.pref_domain_key), "");
        String uid = prefs.getString(getString(R.string.pref_username_key), "");
        String pwd = prefs.getString(getString(R.string.pref_password_key), "");
        // The same key and IV are used to decrypt the stored credentials and to encrypt the
        // password for sending.
        byte[] encryptKey = Base64.decode(ASMobile.CRYPTO_KEY);
        byte[] encryptIV = Base64.decode(ASMobile.CRYPTO_IV);
        // try to decrypt uid & pwd
        try {
            // Stored values may be Base64 AES ciphertext. If decoding or decryption throws, or
            // returns null, the stored string is used as is.
            byte[] dec = CryptoUtils.aesDecrypt(Base64.decode(uid), encryptKey, encryptIV);
            if (dec != null) uid = new String(dec);
        } catch (RuntimeException e) {
        }
        try {
            byte[] dec = CryptoUtils.aesDecrypt(Base64.decode(pwd), encryptKey, encryptIV);
            if (dec != null) pwd = new String(dec);
        } catch (RuntimeException e) {
        }
        // encrypt pwd before sending
        byte[] enc = CryptoUtils.aesEncrypt(pwd.getBytes(), encryptKey, encryptIV);
        pwd = Base64.encode(enc);

        // calculate start date
        Calendar one_month_ago = DateTimeUtils.clearTimePart(GregorianCalendar.getInstance());
        one_month_ago.add(Calendar.MONTH, -1);
        one_month_ago.set(Calendar.DAY_OF_MONTH, 1);
        // calculate end date
        Calendar three_month_after = DateTimeUtils.clearTimePart(GregorianCalendar.getInstance());
        // Three months ahead, set to the first, minus one day: 15 March gives 15 June, then 1
        // June, then 31 May, the last day of the month after next.
        three_month_after.add(Calendar.MONTH, 3);
        three_month_after.set(Calendar.DAY_OF_MONTH, 1);
        three_month_after.add(Calendar.DATE, -1);

        // create SOAP request
        SoapObject request = new SoapObject(nameSpace, "SyncMyOutlookAppointments");
        request.addProperty("sessionid", ASMDevice.getInstance().getSession(this));
        request.addProperty("domain", domain);
        request.addProperty("user_acc", uid);
        request.addProperty("pwd", pwd);
        request.addProperty("startDate", DateTimeUtils.fromCalendar(one_month_ago));
        request.addProperty("endDate", DateTimeUtils.fromCalendar(three_month_after));
        request.addProperty("deviceId", ASMobile.getProperty("di", getApplicationContext()));
        // The device's own appointments are serialized to JSON and sent with the request.
        String jsonEvents = AppUtils.buildAppointmentsJSON(AutoSyncService.this);
        request.addProperty("jsonAppointments", jsonEvents);

        // call SOAP web service
        try {
            SoapObject response = (SoapObject) Utils.callASMSoapWebService(this, url, nameSpace, "SyncMyOutlookAppointments", request, nameSpace + "/SyncMyOutlookAppointments").getResponse();
            if (response != null) {
                // Boolean.valueOf only yields true for "true", ignoring case; anything else goes
                // to the error branch.
                boolean valid = Boolean.valueOf(response.getPropertyAsString("Result"));
                if (valid) {
                    // get or create the calendar
                    long calId = CalendarHelper.insertCalendarIfNotExist(this, "My Appointments", Color.RED);
                    SoapObject appointments = (SoapObject) response.getProperty("Appointments");
                    int count = appointments.getPropertyCount();
                    SoapObject evtProp;
                    long evtId;
                    DbHelper db;
                    boolean haveEvent = false;
                    // Each change is classified by substring, tested in the order New, Update,
                    // Cancel. A ChangeType matching none of them is skipped and leaves haveEvent
                    // unchanged.
                    for (int i = 0; i < count; i++) {
                        // update notification
                        updateProgressNotification(i, count);
                        // init values
                        evtProp = (SoapObject) appointments.getProperty(i);
                        String op_guid = evtProp.getPropertyAsString("ID");
                        String opType = evtProp.getPropertyAsString("ChangeType");
                        if (opType.contains("New")) { // Handle operation #1: New
                            String title = DbUtils.convertAnyTypeValue(evtProp.getPropertySafelyAsString("Subject"));
                            String location = DbUtils.convertAnyTypeValue(evtProp.getPropertySafelyAsString("Location"));
                            String organizer = DbUtils.convertAnyTypeValue(evtProp.getPropertySafelyAsString("Organizer"));
                            String sStart = evtProp.getPropertyAsString("StartTime");
                            String sEnd = evtProp.getPropertySafelyAsString("EndTime");
                            boolean isAllDay = Boolean.valueOf(evtProp.getPropertyAsString("AllDayEvent"));
                            Calendar begin = DateTimeUtils.toCalendar(sStart);
                            Calendar end = DateTimeUtils.toCalendar(sEnd);
                            // All-day times are moved forward by their zone's offset, mirroring
                            // the subtraction in ReminderReceiver. Local midnight at +7h gains
                            // seven hours.
                            if (isAllDay) {
                                begin.add(Calendar.MILLISECOND, begin.getTimeZone().getOffset(begin.getTimeInMillis()));
                                end.add(Calendar.MILLISECOND, end.getTimeZone().getOffset(end.getTimeInMillis()));
                            }
                            evtId = CalendarHelper.insertEvent(this, calId, organizer, title, location, begin, end, isAllDay, begin.getTimeZone(), null);
                            // delete old reminder
                            CalendarHelper.deleteReminderByEventId(this, evtId);
                            // insert event base info for manual sync
                            String notes = evtProp.getPropertyAsString("Details");
                            String lastModified = evtProp.getPropertyAsString("LastModifiedTime");
                            Calendar modified = null;
                            // Timestamps with milliseconds are tried first. If the fallback parse
                            // also fails, its ParseException reaches the outer handler and the
                            // sync returns 993.
                            try {
                                modified = DateTimeUtils.toCalendarWithMilli(lastModified);
                            } catch (ParseException e) {
                                modified = DateTimeUtils.toCalendar(lastModified);
                            }
                            db = new DbHelper(this);
                            db.insertEvent(evtId, op_guid, notes, modified);
                            db.close();
                            // insert reminder
                            int minutes = Integer.parseInt(evtProp.getPropertyAsString("Reminder"));
                            // A negative value means no reminder. Zero or more stores the lead
                            // time and schedules the alarm.
                            if (minutes >= 0) {
                                db = new DbHelper(this);
                                db.insertReminder(evtId, minutes);
                                db.close();
                                AlarmUtils.setReminder(this, evtId);
                            }
                            // insert required attendees
                            SoapObject attendees = (SoapObject) evtProp.getProperty("RequiredAttendees");
                            for (int j = 0; j < attendees.getPropertyCount(); j++) {
                                SoapObject attendeeProp = (SoapObject) attendees.getProperty(j);
                                String name = attendeeProp.getPropertyAsString("Name");
                                String ext = DbUtils.convertAnyTypeValue(attendeeProp.getPropertyAsString("Extension"));
                                boolean state = Boolean.valueOf(attendeeProp.getPropertyAsString("RegistrationState"));
                                String badge = DbUtils.convertAnyTypeValue(attendeeProp.getPropertyAsString("Badge"));
                                // Each attendee row opens and closes its own DbHelper.
                                db = new DbHelper(this);
                                db.insertAttendee(evtId, badge, name, ext, state, true);
                                db.close();
                            }
                            // insert optional attendees
                            attendees = (SoapObject) evtProp.getProperty("OptionalAttendees");
                            for (int j = 0; j < attendees.getPropertyCount(); j++) {
                                SoapObject attendeeProp = (SoapObject) attendees.getProperty(j);
                                String name = attendeeProp.getPropertyAsString("Name");
                                String ext = DbUtils.convertAnyTypeValue(attendeeProp.getPropertyAsString("Extension"));
                                boolean state = Boolean.valueOf(attendeeProp.getPropertyAsString("RegistrationState"));
                                String badge = DbUtils.convertAnyTypeValue(attendeeProp.getPropertyAsString("Badge"));
                                db = new DbHelper(this);
                                db.insertAttendee(evtId, badge, name, ext, state, false);
                                db.close();
                            }
                            haveEvent = true;
                        } else if (opType.contains("Update")) { // Handle operation #2: Update
                            // delete old event
                            db = new DbHelper(this);
                            // Only the first local row for the GUID is used; the calendar event
                            // itself is kept and updated in place below.
                            Cursor cursor = db.getEventsByGUID(op_guid);
                            try {
                                // an appointment not stored here is skipped; the next sync gets it as new
                                if (cursor.getCount() == 0) continue;
                                evtId = cursor.getLong(cursor.getColumnIndex("event_id"));
                                // cancel reminder
                                AlarmUtils.cancelReminder(this, evtId);
                                // delete event
                                db.deleteEventById(evtId);
                            } finally {
                                cursor.close();
                                db.close();
                            }
                            // insert new event with same event id
                            String title = DbUtils.convertAnyTypeValue(evtProp.getPropertySafelyAsString("Subject"));
                            String location = DbUtils.convertAnyTypeValue(evtProp.getPropertySafelyAsString("Location"));
                            String organizer = DbUtils.convertAnyTypeValue(evtProp.getPropertySafelyAsString("Organizer"));
                            String sStart = evtProp.getPropertyAsString("StartTime");
                            String sEnd = evtProp.getPropertySafelyAsString("EndTime");
                            boolean isAllDay = Boolean.valueOf(evtProp.getPropertyAsString("AllDayEvent"));
                            Calendar begin = DateTimeUtils.toCalendar(sStart);
                            Calendar end = DateTimeUtils.toCalendar(sEnd);
                            if (isAllDay) {
                                begin.add(Calendar.MILLISECOND, begin.getTimeZone().getOffset(begin.getTimeInMillis()));
                                end.add(Calendar.MILLISECOND, end.getTimeZone().getOffset(end.getTimeInMillis()));
                            }
                            // Updating by evtId keeps the calendar id stable, so local rows and
                            // reminder alarms keep pointing at it.
                            CalendarHelper.updateEventById(this, calId, evtId, organizer, title, location, begin, end, isAllDay, begin.getTimeZone(), null);
                            // delete old reminder
                            CalendarHelper.deleteReminderByEventId(this, evtId);
                            // insert event base info for manual sync
                            String notes = evtProp.getPropertyAsString("Details");
                            String lastModified = evtProp.getPropertyAsString("LastModifiedTime");
                            Calendar modified = null;
                            try {
                                modified = DateTimeUtils.toCalendarWithMilli(lastModified);
                            } catch (ParseException e) {
                                modified = DateTimeUtils.toCalendar(lastModified);
                            }
                            db = new DbHelper(this);
                            db.insertEvent(evtId, op_guid, notes, modified);
                            db.close();
                            // insert reminder
                            int minutes = Integer.parseInt(evtProp.getPropertyAsString("Reminder"));
                            if (minutes >= 0) {
                                db = new DbHelper(this);
                                db.insertReminder(evtId, minutes);
                                db.close();
                                AlarmUtils.setReminder(this, evtId);
                            }
                            // insert required attendees
                            SoapObject attendees = (SoapObject) evtProp.getProperty("RequiredAttendees");
                            for (int j = 0; j < attendees.getPropertyCount(); j++) {
                                SoapObject attendeeProp = (SoapObject) attendees.getProperty(j);
                                String name = attendeeProp.getPropertyAsString("Name");
                                String ext = DbUtils.convertAnyTypeValue(attendeeProp.getPropertyAsString("Extension"));
                                boolean state = Boolean.valueOf(attendeeProp.getPropertyAsString("RegistrationState"));
                                String badge = DbUtils.convertAnyTypeValue(attendeeProp.getPropertyAsString("Badge"));
                                db = new DbHelper(this);
                                db.insertAttendee(evtId, badge, name, ext, state, true);
                                db.close();
                            }
                            // insert optional attendees
                            attendees = (SoapObject) evtProp.getProperty("OptionalAttendees");
                            for (int j = 0; j < attendees.getPropertyCount(); j++) {
                                SoapObject attendeeProp = (SoapObject) attendees.getProperty(j);
                                String name = attendeeProp.getPropertyAsString("Name");
                                String ext = DbUtils.convertAnyTypeValue(attendeeProp.getPropertyAsString("Extension"));
                                boolean state = Boolean.valueOf(attendeeProp.getPropertyAsString("RegistrationState"));
                                String badge = DbUtils.convertAnyTypeValue(attendeeProp.getPropertyAsString("Badge"));
                                db = new DbHelper(this);
                                db.insertAttendee(evtId, badge, name, ext, state, false);
                                db.close();
                            }
                            haveEvent = true;
                        } else if (opType.contains("Cancel")) { // Handle operation #3: Delete
                            db = new DbHelper(this);
                            Cursor cursor = db.getEventsByGUID(op_guid);
                            // A cancellation applies only when exactly one local row matches. With
                            // zero or several matches nothing is removed and haveEvent is
                            // unchanged.
                            if (cursor.getCount() == 1) {
                                evtId = cursor.getLong(cursor.getColumnIndex("event_id"));
                                // cancel reminder
                                AlarmUtils.cancelReminder(this, evtId);
                                // delete event
                                db.deleteEventById(evtId);
                                // Unlike Update, Cancel removes the calendar provider event as
                                // well as the local row and alarm.
                                CalendarHelper.deleteEventById(this, evtId);
                                haveEvent = true;
                            }
                            cursor.close();
                            db.close();
                        }
                    }
                    // update last updated time
                    prefs = PreferenceManager.getDefaultSharedPreferences(AutoSyncService.this);
                    // The last update time is stored as epoch milliseconds in string form.
                    prefs.edit().putString(getString(R.string.pref_lastUpdated_key), String.valueOf(new Date().getTime())).apply();
                    // set valid
                    SharedPreferences sharedPref = getSharedPreferences("Main", Context.MODE_PRIVATE);
                    // A successful sync marks the account valid, which allowAutoSync requires for
                    // later runs.
                    sharedPref.edit().putBoolean("valid", true).apply();

                    // 0: events changed, 1: nothing to update
                    return haveEvent ? 0 : 1;
                } else {
                    String errMsg = response.getPropertyAsString("ErrorMessage");
                    // The server's error text is turned into a numeric code that postNotification
                    // maps to a message.
                    return AppUtils.convertToErrorCode(errMsg);
                }
            } else {
                // 999 stands for an empty response.
                return 999;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return 990;
        } catch (IOException e) {
            e.printStackTrace();
            return 991;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return 992;
        } catch (ParseException e) {
            e.printStackTrace();
            return 993;
        }

    }

    private void postNotification(int result) {
        // set invalid on account or domain errors
        if (result == 100 || result == 102 || result == 190) {
            SharedPreferences sharedPref = getSharedPreferences("Main", Context.MODE_PRIVATE);
            sharedPref.edit().putBoolean("valid", false).apply();
        }
        // Codes without a case, such as 190, 992, 993 and 999, are shown as the bare number.
        String msg = String.valueOf(result);
        switch (result) {
            case 0:
                msg = getString(R.string.message_done_synchronizing);
                break;
            case 1:
                msg = getString(R.string.message_no_update);
                break;
            case 100:
                msg = getString(R.string.error_invalid_account);
                break;
            case 101:
                msg = getString(R.string.error_device_is_not_registered);
                break;
            case 102:
                msg = getString(R.string.error_unsupported_domain);
                break;
            case 103:
                msg = getString(R.string.error_invalid_session);
                // An invalid session also drops the device's stored session.
                ASMDevice.getInstance().invalidate(getApplicationContext());
                break;
            // 199 shows the invalid-account message but, unlike 100, leaves the validity flag set.
            case 199:
                msg = getString(R.string.error_invalid_account);
                break;
            case 990:
            case 991:
                msg = getString(R.string.error_unknown_host);
                break;
            default:
                break;
        }

        // The final post stops the progress bar and makes the notification dismissable.
        mBuilder.setContentText(msg);
        mBuilder.setOngoing(false);
        mBuilder.setProgress(0, 0, false);
        mNotifMan.notify(NOTIFICATION_ID, mBuilder.build());
        // always set the next alarm
        AlarmUtils.setAutoSync(this);

        // The result notification is cancelled right after it is posted and the alarm is set.
        mNotifMan.cancel(NOTIFICATION_ID);
    }

    private boolean allowAutoSync() {
        boolean allow = false;
        SharedPreferences sharedPref = getSharedPreferences("Main", Context.MODE_PRIVATE);
        // Without a prior successful sync, or after an account or domain error, the flag is false
        // and no preference is read.
        allow = sharedPref.getBoolean("valid", false);

        if (allow) {
            SharedPreferences prefs;
            // On API 10 and below the default preferences are read. Newer versions open the
            // same-named file with MODE_MULTI_PROCESS, so values written by another process are
            // reread.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
            } else {
                prefs = getSharedPreferences("com.dravira.ecalendar_preferences", Context.MODE_MULTI_PROCESS);
            }
            // "always" needs any connection and "wifi" needs Wi-Fi. Any other value, including the
            // default, disables syncing.
            String auto_sync_type = prefs.getString(getString(R.string.pref_autoSync_key), getString(R.string.pref_value_never));
            if (auto_sync_type.equals("always")) {
                allow = Utils.isOnline(this);
            } else if (auto_sync_type.equals("wifi")) {
                allow = Utils.isOnline(this, ConnectivityManager.TYPE_WIFI);
            } else {
                allow = false;
            }
        }

        return allow;
    }

}
