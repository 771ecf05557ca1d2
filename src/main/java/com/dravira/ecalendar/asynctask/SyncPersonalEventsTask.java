/*
 * Downloads the user's appointments from a SOAP web service and replaces the local copy of them in
 * a device calendar, the app's database and its reminder alarms. onPreExecute shows a cancelable
 * progress dialog. doInBackground reads the domain, account and password from the default
 * preferences, calls the service for a window around the current month, rebuilds events, per-event
 * data, reminders and attendees, and returns a numeric result code. onPostExecute turns that code
 * into a toast, a settings prompt or a call to onHandleError; on success it schedules auto-sync
 * and notifies the delegate. A "valid" flag in the "Main" preferences records whether the service
 * last accepted the credentials.
 */
package com.dravira.ecalendar.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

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
import com.dravira.ecalendar.activity.SettingsActivity;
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

public class SyncPersonalEventsTask extends AsyncTask<Void, Integer, Integer> implements AppUtils.ErrorHandler {
    /**
     * Used both as the Context for preferences, database and calendar calls and as the host for
     * toasts and dialogs, so it must stay alive for the whole run.
     */
    Activity mActivity;

    /**
     * Created in onPreExecute and then read by onProgressUpdate, doInBackground and onPostExecute,
     * so nothing here works unless onPreExecute has run first, which AsyncTask guarantees.
     */
    ProgressDialog mDialog;

    /**
     * May be null; it is only called after a fully successful sync.
     */
    SyncPersonalEventsDelegate mDelegate;

    public SyncPersonalEventsTask(Activity activity, SyncPersonalEventsDelegate delegate) {

        mActivity = activity;

        mDelegate = delegate;

    }

    /**
     * Runs on the UI thread before doInBackground and builds the dialog that every later step
     * relies on.
     */
    @Override
    protected void onPreExecute() {

        mDialog = new ProgressDialog(mActivity);

        mDialog.setMessage(mActivity.getString(R.string.message_synchronizing_events));

        mDialog.setCancelable(true);

        mDialog.setCanceledOnTouchOutside(false);

        mDialog.setIndeterminate(true);

        // Cancelling with true interrupts the background thread. AsyncTask then calls onCancelled
        // instead of onPostExecute, so none of the result handling below runs for a cancelled
        // sync.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Calling 'cancel' to stop running the task immediately
                SyncPersonalEventsTask.this.cancel(true);

                Toast.makeText(mActivity, R.string.cancelled, Toast.LENGTH_SHORT).show();

            }
        });

        mDialog.show();
    }

    /**
     * values holds the zero-based index of the appointment being processed and the total count.
     * For example, publishProgress(0, 5) shows the first number as 1 and the second as 5.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {

        String message = String.format(Locale.getDefault(),
                                mActivity.getString(R.string.message_processing_events),
                                values[0] + 1,
                                values[1]);

        mDialog.setMessage(message);

    }

    /**
     * Runs off the UI thread and reports the outcome only through its return code: 0 for success,
     * 999 when cancelled or when there is no response, 990 to 993 for the caught exceptions, and
     * any other value is whatever AppUtils.convertToErrorCode derives from the service's error
     * message.
     */
    @Override
    protected Integer doInBackground(Void... params) {

        String url = AppUtils.getWebServiceUrl(mActivity);

        String nameSpace = AppUtils.getWebServiceNameSpace(mActivity);

        // Read authentication data
        SharedPreferences prefManger = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // A missing preference yields an empty string, which is still sent to the service as is.
        String domain = prefManger.getString(mActivity.getString(R.string.pref_domain_key), "");

        String accountText = prefManger.getString(mActivity.getString(R.string.pref_username_key), "");

        String password = prefManger.getString(mActivity.getString(R.string.pref_password_key), "");

        // decrypt account
        byte[] decodeKey = Base64.decode(ASMobile.CRYPTO_KEY);

        byte[] decodeIV = Base64.decode(ASMobile.CRYPTO_IV);

        // The stored values may be encrypted or plain. If decryption throws a RuntimeException, or
        // returns null, the value read from preferences is kept, so both forms work. The account
        // is sent in plain form, while the password is re-encrypted and Base64-encoded below, so
        // the service always receives it encrypted.
        try {
            byte[] decryptedDataBytes = CryptoUtils.aesDecrypt(Base64.decode(accountText), decodeKey, decodeIV);

            if (decryptedDataBytes != null) accountText = new String(decryptedDataBytes);

        }
        catch (RuntimeException e) {

            // The account text seems not encrypted

        }

        // decrypt password
        try {
            byte[] decryptedDataBytes = CryptoUtils.aesDecrypt(Base64.decode(password), decodeKey, decodeIV);

            if (decryptedDataBytes != null) password = new String(decryptedDataBytes);
        }
        catch (RuntimeException e) {
            // The password seems not encrypted
        }

        // Encrypt password
        byte[] encryptedDataBytes = CryptoUtils.aesEncrypt(password.getBytes(), decodeKey, decodeIV);

        // Encode the encrypted password
        password = Base64.encode(encryptedDataBytes);

        // Start from the first day of last month
        Calendar startDate = DateTimeUtils.clearTimePart(GregorianCalendar.getInstance());

        // The window runs from day 1 of the previous month to the last day of the month two after
        // the current one. For example, in month 5 it spans day 1 of month 4 through the last day
        // of month 7. Setting day 1 after adding months undoes any end-of-month clamping that add
        // applied.
        startDate.add(Calendar.MONTH, -1);

        startDate.set(Calendar.DAY_OF_MONTH, 1);

        Calendar endDate = DateTimeUtils.clearTimePart(GregorianCalendar.getInstance());

        endDate.add(Calendar.MONTH, 3);

        // Stepping from day 1 of month M+3 back one day lands on the real last day of month M+2,
        // whatever its length.
        endDate.set(Calendar.DAY_OF_MONTH, 1);

        // Calculate back to the real last day of the month
        endDate.add(Calendar.DAY_OF_MONTH, -1);

        // SOAP contract
        SoapObject soap = new SoapObject(nameSpace, "SyncMyOutlookAppointments");

        soap.addProperty("sessionid", ASMDevice.getInstance().getSession(mActivity));

        soap.addProperty("domain", domain);

        soap.addProperty("user_acc", accountText);

        soap.addProperty("pwd", password);

        soap.addProperty("startDate", DateTimeUtils.fromCalendar(startDate));

        soap.addProperty("endDate", DateTimeUtils.fromCalendar(endDate));

        soap.addProperty("deviceId", ASMobile.getProperty("di", mActivity));

        // The appointment list is sent as null, so the call only fetches data.
        soap.addProperty("jsonAppointments", null);

        try {

            SoapObject soapResult = (SoapObject) Utils.callASMSoapWebService(mActivity, url, nameSpace, "SyncMyOutlookAppointments", soap, nameSpace + "/SyncMyOutlookAppointments").getResponse();

            // A null response falls through to the default branch of onPostExecute, which shows
            // the unhandled-error toast with 999.
            if (isCancelled() || soapResult == null) return 999;

            int resultCode;

            // These dialog changes are made from the background thread, after the response has
            // arrived.
            mDialog.setCancelable(false);

            // The task cannot be cancelled while processing login response
            mDialog.setCanceledOnTouchOutside(false);

            boolean boolResult = Boolean.valueOf(soapResult.getPropertyAsString("Result"));

            // Success rebuilds everything: all reminders are cancelled, the calendar's events are
            // deleted and the database events are cleared before any appointment is inserted. If
            // an exception stops the loop partway, the appointments already inserted stay in
            // place, and neither the last-updated time nor the valid flag is saved.
            if (boolResult) {
                // Create the appointments calendar if needed
                long calendarId = CalendarHelper.insertCalendarIfNotExist(mActivity,
                        "My Appointments",
                        Color.RED);

                SoapObject appointmentObject;

                String subject;

                String location;

                String organizerEmail;

                String startTime;

                String endTime;

                boolean isAllDay;

                Calendar startCal;

                Calendar endCal;

                // Cancel all alarms and delete events of appointments
                AlarmUtils.cancelAllReminder(mActivity);

                // The calendar id is looked up or created first because this deletion is scoped to
                // it.
                CalendarHelper.deleteEventsByCalendarId(mActivity, calendarId);

                // Clean up data
                DbHelper dbHelper = new DbHelper(mActivity);

                dbHelper.deleteAllEvent();

                dbHelper.close();

                SoapObject appointments = (SoapObject) soapResult.getProperty("Appointments");

                int count = appointments.getPropertyCount();

                for (int i = 0; i < count; i++) {

                    // Progress is published before each appointment is handled, so the dialog
                    // shows which item is in progress rather than how many are finished.
                    publishProgress(i, count);

                    appointmentObject = (SoapObject) appointments.getProperty(i);

                    organizerEmail = DbUtils.convertAnyTypeValue(appointmentObject.getPropertySafelyAsString("Organizer"));

                    subject = DbUtils.convertAnyTypeValue(appointmentObject.getPropertySafelyAsString("Subject"));

                    location = DbUtils.convertAnyTypeValue(appointmentObject.getPropertySafelyAsString("Location"));

                    startTime = appointmentObject.getPropertyAsString("StartTime");

                    endTime = appointmentObject.getPropertySafelyAsString("EndTime");

                    isAllDay = Boolean.valueOf(appointmentObject.getPropertyAsString("AllDayEvent"));

                    startCal = DateTimeUtils.toCalendar(startTime);

                    endCal = DateTimeUtils.toCalendar(endTime);

                    // For all-day events the zone's offset at that instant is added to each time.
                    // For instance, in a zone at UTC+2 the time moves forward by 7,200,000 ms.
                    if (isAllDay) {
                        // Convert to local time directly
                        startCal.add(Calendar.MILLISECOND, startCal.getTimeZone().getOffset(startCal.getTimeInMillis()));

                        endCal.add(Calendar.MILLISECOND, endCal.getTimeZone().getOffset(endCal.getTimeInMillis()));

                    }

                    // The returned id is the key that links the calendar event to the app's own
                    // database rows, reminder and alarm below.
                    long eventId = CalendarHelper.insertEvent(mActivity,
                            calendarId,
                            organizerEmail,
                            subject,
                            location,
                            startCal,
                            endCal,
                            isAllDay,
                            startCal.getTimeZone(),
                            null);

                    // Remove the calendar's own reminders of the event; the app schedules its own alarm
                    CalendarHelper.deleteReminderByEventId(mActivity, eventId);


                    String details = appointmentObject.getPropertyAsString("Details");

                    String strId = appointmentObject.getPropertyAsString("ID");

                    String strDate = appointmentObject.getPropertyAsString("LastModifiedTime");

                    // If the timestamp has no millisecond part, the plain parser is tried. If that
                    // also throws a ParseException, the exception reaches the outer catch and the
                    // task returns 993.
                    Calendar lastModified;
                    try {
                        lastModified = DateTimeUtils.toCalendarWithMilli(strDate);
                    } catch (ParseException e) {
                        // The date has no milliseconds part
                        lastModified = DateTimeUtils.toCalendar(strDate);
                    }

                    // Store the event's data
                    DbHelper dataHelper = new DbHelper(mActivity);

                    dataHelper.insertEvent(eventId, strId, details, lastModified);

                    dataHelper.close();

                    // Store the reminder
                    String strReminder = appointmentObject.getPropertyAsString("Reminder");

                    // The reminder string must be a plain integer. The reminder row is stored
                    // before setReminder is called, because the alarm is set by event id alone.
                    int reminder = Integer.parseInt(strReminder);

                    dataHelper = new DbHelper(mActivity);

                    dataHelper.insertReminder(eventId, reminder);

                    dataHelper.close();

                    // Schedule the reminder alarm
                    AlarmUtils.setReminder(mActivity, eventId);

                    // Required attendees are stored with the last argument true; the optional list
                    // below uses false. Both loops open and close a fresh DbHelper for each row.
                    SoapObject requiredPeopleList = (SoapObject) appointmentObject.getProperty("RequiredAttendees");

                    SoapObject requiredPeopleObject;

                    String name;

                    String badge;

                    String extension;

                    boolean status;

                    for (int j = 0; j < requiredPeopleList.getPropertyCount(); j++) {

                        requiredPeopleObject = (SoapObject) requiredPeopleList.getProperty(j);

                        name = requiredPeopleObject.getPropertyAsString("Name");

                        extension = DbUtils.convertAnyTypeValue(requiredPeopleObject.getPropertyAsString("Extension"));

                        status = Boolean.valueOf(requiredPeopleObject.getPropertyAsString("RegistrationState"));

                        badge = DbUtils.convertAnyTypeValue(requiredPeopleObject.getPropertyAsString("Badge"));

                        dataHelper = new DbHelper(mActivity);

                        dataHelper.insertAttendee(eventId, badge, name, extension, status, true);

                        dataHelper.close();

                    }

                    SoapObject optionalPeopleList = (SoapObject) appointmentObject.getProperty("OptionalAttendees");

                    SoapObject optionalPeopleObject;

                    for (int j = 0; j < optionalPeopleList.getPropertyCount(); j++) {

                        optionalPeopleObject = (SoapObject) optionalPeopleList.getProperty(j);

                        name = optionalPeopleObject.getPropertyAsString("Name");

                        extension = DbUtils.convertAnyTypeValue(optionalPeopleObject.getPropertyAsString("Extension"));

                        status = Boolean.valueOf(optionalPeopleObject.getPropertyAsString("RegistrationState"));

                        badge = DbUtils.convertAnyTypeValue(optionalPeopleObject.getPropertyAsString("Badge"));

                        dataHelper = new DbHelper(mActivity);

                        dataHelper.insertAttendee(eventId, badge, name, extension, status, false);

                        dataHelper.close();

                    }

                }

                // Save the last synchronization time
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

                SharedPreferences.Editor editor = prefs.edit();

                // Stored as the string form of epoch milliseconds, and only after every
                // appointment has been processed.
                editor.putString(mActivity.getString(R.string.pref_lastUpdated_key),
                        String.valueOf(new Date().getTime()));

                editor.apply();

                // Validate the authentication data
                editor = mActivity.getSharedPreferences("Main", Context.MODE_PRIVATE).edit();

                // Marks the credentials as accepted. onHandleError clears this flag again for
                // codes 100, 102 and 190.
                editor.putBoolean("valid", true);

                editor.apply();

                resultCode = 0;
            } else {
                // Get error code
                String errorMessage = soapResult.getPropertyAsString("ErrorMessage");

                // On failure the service's error message is mapped to a numeric code, which
                // onPostExecute dispatches on.
                resultCode = AppUtils.convertToErrorCode(errorMessage);
            }

            return resultCode;

        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so this catch has to come before
            // the IOException one for 990 to be returned.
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

    /**
     * Runs on the UI thread with the code from doInBackground. It is skipped when the task was
     * cancelled.
     */
    @Override
    protected void onPostExecute(Integer result) {

        if (mDialog.isShowing()) mDialog.dismiss();

        switch (result) {

            // Only this branch reschedules auto-sync and calls the delegate.
            case 0:
                Toast.makeText(mActivity, R.string.message_done_synchronizing, Toast.LENGTH_SHORT).show();

                AlarmUtils.setAutoSync(mActivity);

                if (mDelegate != null) {
                    mDelegate.onSyncPersonalCompleted();
                }
                break;

            // Errors reported by the web service
            case 100:

            case 101:

            case 102:

            case 103:

            case 190:

            case 191:

            case 199:
                onHandleError(result);
                break;

            // Unknown host or I/O error
            case 990:

            case 991:

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                builder.setMessage(mActivity.getString(R.string.error_unknown_host_sync));

                builder.setPositiveButton(mActivity.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Open the setting screen
                                Intent intent = new Intent();

                                intent.setClass(mActivity, SettingsActivity.class);

                                mActivity.startActivity(intent);

                            }

                        });

                builder.setNegativeButton(mActivity.getString(R.string.cancel), null).show();
                break;

            // Reached by 992, 993, 999 and any service code not listed above. The code is shown
            // inside the toast text.
            default:
                // Error
                String message = String.format(mActivity.getString(R.string.message_unhandled_error_with_code), result);

                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Besides showing a message, some codes reset stored state: 100, 102 and 190 clear the "valid"
     * flag, while 101 and 103 invalidate the device session through ASMDevice. Codes 190 and 191
     * have no case of their own and fall to the generic message.
     */
    @Override
    public void onHandleError(int errCode) {

        if (errCode == 100 ||
                errCode == 102 ||
                errCode == 190) {
            // Invalidate the authentication data
            SharedPreferences.Editor editor = mActivity.getSharedPreferences("Main", Context.MODE_PRIVATE).edit();

            editor.putBoolean("valid", false);

            editor.apply();
        }

        switch (errCode) {

            case 101:

                Toast.makeText(mActivity, R.string.error_device_is_not_registered, Toast.LENGTH_SHORT).show();

                ASMDevice.getInstance().invalidate(mActivity);
                break;

            case 102:

                Toast.makeText(mActivity, R.string.error_unsupported_domain, Toast.LENGTH_SHORT).show();
                break;

            case 103:

                Toast.makeText(mActivity, R.string.error_invalid_session, Toast.LENGTH_SHORT).show();

                ASMDevice.getInstance().invalidate(mActivity);
                break;

            // 100 both clears the valid flag above and shows the invalid-account message; 199
            // shows the same message without touching the flag.
            case 100:

            case 199:

                Toast.makeText(mActivity, R.string.error_invalid_account, Toast.LENGTH_SHORT).show();
                break;

            default:
                String message = String.format(mActivity.getString(R.string.message_unhandled_error_with_code), errCode);

                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                break;
        }

    }

    /**
     * Lets the caller react after a successful sync. It is called on the UI thread from
     * onPostExecute and never on failure.
     */
    public interface SyncPersonalEventsDelegate {

        public void onSyncPersonalCompleted();

    }
}
