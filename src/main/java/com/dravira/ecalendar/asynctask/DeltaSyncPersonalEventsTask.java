/*
 * Runs a delta sync of the user's personal appointments against a SOAP web service on a background
 * task. doInBackground reads the domain and credentials from default preferences and sends a date
 * window plus the locally built appointment JSON. It then walks the returned change list, applying
 * each New, Update or Cancel entry to the device calendar through CalendarHelper and to the app's
 * own tables through DbHelper, and sets or cancels reminder alarms. On success it records the sync
 * time and marks the account valid in the "Main" preferences. The resulting integer code drives
 * onPostExecute, which handles the no-change case itself and passes every other code to the
 * superclass.
 */
package com.dravira.ecalendar.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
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
import com.dravira.ecalendar.db.DbHelper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reuses the dialog, activity, delegate and result handling of SyncPersonalEventsTask, replacing
 * only the network work and the no-change result.
 */
public class DeltaSyncPersonalEventsTask extends SyncPersonalEventsTask
{
	public DeltaSyncPersonalEventsTask(Activity activity,
			SyncPersonalEventsDelegate delegate)
	{
		super(activity, delegate);
	}

	/**
	 * Returns 0 when at least one change was applied, 1 when the server reported success but
	 * nothing local changed, a code from AppUtils.convertToErrorCode when the server reports
	 * failure, 990 to 993 for host, I/O, XML or date-parse exceptions, and 999 when the task was
	 * cancelled or the response was null.
	 */
	@Override
	protected Integer doInBackground(Void... params)
	{
		String SOAP_URL = AppUtils.getWebServiceUrl(mActivity);
		String SOAP_NAMESPACE = AppUtils.getWebServiceNameSpace(mActivity);
		String methodName = "SyncMyOutlookAppointments";
		String SOAP_ACTION = SOAP_NAMESPACE + "/" + methodName;

		SharedPreferences prefers = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		String domain = prefers
				.getString(mActivity.getString(R.string.pref_domain_key), "");

		String account = prefers.getString(
				mActivity.getString(R.string.pref_username_key), "");
		String password = prefers.getString(
				mActivity.getString(R.string.pref_password_key), "");

		byte[] keyAes256 = Base64
				.decode(ASMobile.CRYPTO_KEY);
		byte[] ivAes256 = Base64.decode(ASMobile.CRYPTO_IV);

		try
		{
			// Stored credentials may be encrypted or plain; when decryption throws a
			// RuntimeException or returns null, the preference value is kept as read.
			byte[] bytesDecrypted = CryptoUtils.aesDecrypt(
					Base64.decode(account), keyAes256, ivAes256);
			if (bytesDecrypted != null)
			{
				// decrypted successfully
				account = new String(bytesDecrypted);
			}
		}
		catch (RuntimeException ex)
		{
		}

		try
		{
			byte[] bytesDecrypted = CryptoUtils.aesDecrypt(
					Base64.decode(password), keyAes256, ivAes256);
			if (bytesDecrypted != null)
			{
				// decrypted successfully
				password = new String(bytesDecrypted);
			}
		}
		catch (RuntimeException ex)
		{
		}

		// The password is always re-encrypted and Base64-encoded before sending, so the request
		// carries the encrypted form whether the stored value was encrypted or plain; the account
		// name is sent decrypted.
		byte[] encrypted = CryptoUtils.aesEncrypt(password.getBytes(),
				keyAes256, ivAes256);
		String passEncoded = Base64.encode(encrypted);

		String compareDateFrom = prefers.getString(
				mActivity.getString(R.string.pref_manuallySyncPeriod_past_key),
				mActivity.getString(R.string.pref_value_30));
		int fromDateOffset = Integer.parseInt(compareDateFrom);
		String compareDateTo = prefers
				.getString(
						mActivity
								.getString(R.string.pref_manuallySyncPeriod_future_key),
						mActivity.getString(R.string.pref_value_30));
		// The extra day moves the window end to the midnight after the last future day: with past
		// 7 and future 7, fromDate is today 00:00 minus 7 days and toDate is today 00:00 plus 8
		// days, so all of the seventh future day is included.
		int toDateOffset = Integer.parseInt(compareDateTo) + 1;

		Calendar fromDate = DateTimeUtils.clearTimePart(GregorianCalendar
				.getInstance());
		fromDate.add(Calendar.DATE, 0 - fromDateOffset);
		Calendar toDate = DateTimeUtils.clearTimePart(GregorianCalendar
				.getInstance());
		toDate.add(Calendar.DATE, toDateOffset);

		SoapObject request = new SoapObject(SOAP_NAMESPACE, methodName);

		request.addProperty("sessionid", ASMDevice.getInstance().getSession(
				mActivity));
		request.addProperty("domain", domain);
		request.addProperty("user_acc", account);
		request.addProperty("pwd", passEncoded);

		request.addProperty("startDate", DateTimeUtils.fromCalendar(fromDate));
		request.addProperty("endDate", DateTimeUtils.fromCalendar(toDate));
		request.addProperty("deviceId", ASMobile.getProperty("di", mActivity));

		// The device's current appointments travel with the request as JSON; each appointment in
		// the reply carries a ChangeType saying how to apply it.
		request.addProperty("jsonAppointments", AppUtils.buildAppointmentsJSON(mActivity));

		try
		{
			SoapObject results = (SoapObject) Utils.callASMSoapWebService(mActivity,
					SOAP_URL, SOAP_NAMESPACE, methodName, request, SOAP_ACTION)
					.getResponse();
			// A cancelled task ignores the reply and falls through to return 999.
			if (!isCancelled() && results != null)
			{
				// From here on, calendar and database writes run, so the user can no longer
				// dismiss the dialog partway through them.
				mDialog.setCancelable(false);
				mDialog.setCanceledOnTouchOutside(false);

				boolean success = Boolean.valueOf(results
						.getPropertyAsString("Result"));
				if (success)
				{
					String calendarName = "My Appointments";

					// updated becomes true only when an entry actually changes local data; it
					// selects between return codes 0 and 1.
					boolean updated = false;
					// Every New and Update entry goes into this one calendar, created in red if it
					// is missing; its id is reused for each event in the loop.
					long updatedCalendarId = CalendarHelper
							.insertCalendarIfNotExist(mActivity, calendarName,
									Color.RED);

					SoapObject appointments = (SoapObject) results
							.getProperty("Appointments");
					int count = appointments.getPropertyCount();
					for (int i = 0; i < count; i++)
					{
						// Progress reports the zero-based index and the total, so with 5 entries
						// the last report is 4 of 5.
						publishProgress(i, count);

						SoapObject appointment = (SoapObject) appointments
								.getProperty(i);
						String guid = appointment.getPropertyAsString("ID");
						String changeType = appointment
								.getPropertyAsString("ChangeType");

						// ChangeType is matched by substring and checked in the order New, Update,
						// Cancel; a value containing none of them is ignored.
						if (changeType.contains("New"))
						{
							String eventOwner = DbUtils.convertAnyTypeValue(appointment
									.getPropertySafelyAsString("Organizer"));
							
							String eventTitle = DbUtils.convertAnyTypeValue(appointment
									.getPropertySafelyAsString("Subject"));
							
							String eventLocation = DbUtils.convertAnyTypeValue(appointment
									.getPropertySafelyAsString("Location"));
							
							String eventStartDate = appointment
									.getPropertyAsString("StartTime");
							String eventEndDate = appointment.getPropertySafelyAsString("EndTime");
							boolean allDayEvent = Boolean.valueOf(appointment
									.getPropertyAsString("AllDayEvent"));

							// toCalendar throws ParseException on a malformed time, which ends the
							// whole sync with code 993 and leaves entries already applied in
							// place.
							Calendar dtStart = DateTimeUtils
									.toCalendar(eventStartDate);
							Calendar dtEnd = DateTimeUtils
									.toCalendar(eventEndDate);

							// In a zone at UTC+7, a start of day D 00:00 local is day D-1 17:00
							// UTC; adding the 7-hour offset moves it to day D 00:00 UTC, so the
							// stored date stays D.
							if (allDayEvent)
							{
								// All day event must be in UTC timezone
								dtStart.add(Calendar.MILLISECOND, dtStart
										.getTimeZone().getOffset(dtStart.getTimeInMillis()));
								dtEnd.add(Calendar.MILLISECOND, dtEnd
										.getTimeZone().getOffset(dtEnd.getTimeInMillis()));
							}

							// insertEvent returns the calendar's new event id, which links the
							// calendar row to the app's event, reminder and attendee rows written
							// below.
							long insertedEventId = CalendarHelper.insertEvent(
									mActivity, updatedCalendarId, eventOwner, eventTitle,
									eventLocation, dtStart, dtEnd, allDayEvent,
									dtStart.getTimeZone(), null);
							// Calendar-side reminders for the event are cleared; any reminder then
							// comes from the app's own table and AlarmUtils.
							CalendarHelper.deleteReminderByEventId(mActivity,
									insertedEventId);
							
							String eventDetails = appointment.getPropertyAsString("Details");

							String lastModified = appointment
									.getPropertyAsString("LastModifiedTime");
							Calendar lastModifiedDate = null;
							// LastModifiedTime may arrive with or without milliseconds; the
							// millisecond format is tried first, and if the fallback also fails
							// its ParseException ends the sync with 993.
							try
							{
								lastModifiedDate = DateTimeUtils
										.toCalendarWithMilli(lastModified);
							}
							catch (ParseException ex)
							{
								lastModifiedDate = DateTimeUtils
										.toCalendar(lastModified);
							}

							// Each write opens and closes its own DbHelper, so no connection stays
							// open across the calendar calls.
							DbHelper dbHelper = new DbHelper(mActivity);
							dbHelper.insertEvent(insertedEventId, guid, eventDetails, lastModifiedDate);
							dbHelper.close();
							
							// A negative Reminder means none; zero or more stores the value and
							// schedules an alarm for the event.
							int reminder = Integer.parseInt(appointment.getPropertyAsString("Reminder"));
							if (reminder >= 0)
							{
								dbHelper = new DbHelper(mActivity);
								dbHelper.insertReminder(insertedEventId, reminder);
								dbHelper.close();
								
								AlarmUtils.setReminder(mActivity, insertedEventId);
							}
							
							// Required attendees are stored with the last flag true, optional ones
							// below with false; a list without children adds nothing.
							SoapObject requiredAttendees = (SoapObject)appointment.getProperty("RequiredAttendees");
							for (int j=0; j<requiredAttendees.getPropertyCount(); j++)
							{
								SoapObject attendeeSoap = (SoapObject)requiredAttendees.getProperty(j);
								String attendeeName = attendeeSoap.getPropertyAsString("Name");
								String attendeeExtension = DbUtils.convertAnyTypeValue(attendeeSoap.getPropertyAsString("Extension"));
								boolean registered = Boolean.valueOf(attendeeSoap.getPropertyAsString("RegistrationState"));
								String attendeeBadge = DbUtils.convertAnyTypeValue(attendeeSoap.getPropertyAsString("Badge"));
								
								dbHelper = new DbHelper(mActivity);
								dbHelper.insertAttendee(insertedEventId, attendeeBadge,
										attendeeName, attendeeExtension, registered, true);
								dbHelper.close();
							}
							
							SoapObject optionalAttendees = (SoapObject)appointment.getProperty("OptionalAttendees");
							for (int j=0; j<optionalAttendees.getPropertyCount(); j++)
							{
								SoapObject attendeeSoap = (SoapObject)optionalAttendees.getProperty(j);
								String attendeeName = attendeeSoap.getPropertyAsString("Name");
								String attendeeExtension = DbUtils.convertAnyTypeValue(attendeeSoap.getPropertyAsString("Extension"));
								boolean registered = Boolean.valueOf(attendeeSoap.getPropertyAsString("RegistrationState"));
								String attendeeBadge = DbUtils.convertAnyTypeValue(attendeeSoap.getPropertyAsString("Badge"));
								
								dbHelper = new DbHelper(mActivity);
								dbHelper.insertAttendee(insertedEventId, attendeeBadge,
										attendeeName, attendeeExtension, registered, false);
								dbHelper.close();
							}
							
							updated = true;
						}
						else if (changeType.contains("Update"))
						{
							// Find old event id
							DbHelper dbHelper = new DbHelper(mActivity);
							// An Update keeps the calendar event id: the app's own row for it is
							// deleted and rewritten below, while the calendar event itself is
							// updated in place.
							Cursor eventsCursor = dbHelper.getEventsByGUID(guid);
							long deletedEventId;
							try
							{
								// An appointment not stored here is skipped; the next sync
								// does not list it, so the server sends it as new.
								if (eventsCursor.getCount() == 0)
									continue;
								// The continue above still runs the finally block, so cursor and
								// helper are closed before the next entry.
								deletedEventId = eventsCursor
										.getLong(eventsCursor
												.getColumnIndex("event_id"));
								// The old alarm is cancelled before the row is removed; a new one
								// is set further down only if the reply carries a non-negative
								// Reminder.
								AlarmUtils.cancelReminder(mActivity, deletedEventId);
								dbHelper.deleteEventById(deletedEventId);
							}
							finally
							{
								eventsCursor.close();
								dbHelper.close();
							}

							String eventOwner = DbUtils.convertAnyTypeValue(appointment
									.getPropertySafelyAsString("Organizer"));
							
							String eventTitle = DbUtils.convertAnyTypeValue(appointment
									.getPropertySafelyAsString("Subject"));
							
							String eventLocation = DbUtils.convertAnyTypeValue(appointment
									.getPropertySafelyAsString("Location"));
														
							String eventStartDate = appointment
									.getPropertyAsString("StartTime");
							String eventEndDate = appointment.getPropertySafelyAsString("EndTime");
							boolean allDayEvent = Boolean.valueOf(appointment
									.getPropertyAsString("AllDayEvent"));

							Calendar dtStart = DateTimeUtils
									.toCalendar(eventStartDate);
							Calendar dtEnd = DateTimeUtils
									.toCalendar(eventEndDate);

							if (allDayEvent)
							{
								// All day event must be in UTC timezone
								dtStart.add(Calendar.MILLISECOND, dtStart
										.getTimeZone().getOffset(dtStart.getTimeInMillis()));
								dtEnd.add(Calendar.MILLISECOND, dtEnd
										.getTimeZone().getOffset(dtEnd.getTimeInMillis()));
							}

							// Uses the same start, end and all-day shift as the New branch, and
							// passes updatedCalendarId so the event is written against the My
							// Appointments calendar.
							CalendarHelper.updateEventById(mActivity, updatedCalendarId, deletedEventId, eventOwner,
									eventTitle, eventLocation, dtStart, dtEnd, allDayEvent,
									dtStart.getTimeZone(), null);
							CalendarHelper.deleteReminderByEventId(mActivity, deletedEventId);
							
							String eventDetails = appointment.getPropertyAsString("Details");

							String lastModified = appointment
									.getPropertyAsString("LastModifiedTime");
							Calendar lastModifiedDate = null;
							try
							{
								lastModifiedDate = DateTimeUtils
										.toCalendarWithMilli(lastModified);
							}
							catch (ParseException ex)
							{
								lastModifiedDate = DateTimeUtils
										.toCalendar(lastModified);
							}

							dbHelper = new DbHelper(mActivity);
							// Re-inserts the app's event row under the unchanged id with the new
							// details and modified time, replacing the row deleted above.
							dbHelper.insertEvent(deletedEventId, guid, eventDetails, lastModifiedDate);
							dbHelper.close();
							
							int reminder = Integer.parseInt(appointment.getPropertyAsString("Reminder"));
							if (reminder >= 0)
							{
								dbHelper = new DbHelper(mActivity);
								dbHelper.insertReminder(deletedEventId, reminder);
								dbHelper.close();
								
								AlarmUtils.setReminder(mActivity, deletedEventId);
							}
							
							SoapObject requiredAttendees = (SoapObject)appointment.getProperty("RequiredAttendees");
							for (int j=0; j<requiredAttendees.getPropertyCount(); j++)
							{
								SoapObject attendeeSoap = (SoapObject)requiredAttendees.getProperty(j);
								String attendeeName = attendeeSoap.getPropertyAsString("Name");
								String attendeeExtension = DbUtils.convertAnyTypeValue(attendeeSoap.getPropertyAsString("Extension"));
								boolean registered = Boolean.valueOf(attendeeSoap.getPropertyAsString("RegistrationState"));
								String attendeeBadge = DbUtils.convertAnyTypeValue(attendeeSoap.getPropertyAsString("Badge"));
								
								dbHelper = new DbHelper(mActivity);
								dbHelper.insertAttendee(deletedEventId, attendeeBadge,
										attendeeName, attendeeExtension, registered, true);
								dbHelper.close();
							}
							
							SoapObject optionalAttendees = (SoapObject)appointment.getProperty("OptionalAttendees");
							for (int j=0; j<optionalAttendees.getPropertyCount(); j++)
							{
								SoapObject attendeeSoap = (SoapObject)optionalAttendees.getProperty(j);
								String attendeeName = attendeeSoap.getPropertyAsString("Name");
								String attendeeExtension = DbUtils.convertAnyTypeValue(attendeeSoap.getPropertyAsString("Extension"));
								boolean registered = Boolean.valueOf(attendeeSoap.getPropertyAsString("RegistrationState"));
								String attendeeBadge = DbUtils.convertAnyTypeValue(attendeeSoap.getPropertyAsString("Badge"));
								
								dbHelper = new DbHelper(mActivity);
								dbHelper.insertAttendee(deletedEventId, attendeeBadge,
										attendeeName, attendeeExtension, registered, false);
								dbHelper.close();
							}
							
							updated = true;
						}
						else if (changeType.contains("Cancel"))
						{
							DbHelper dbHelper = new DbHelper(mActivity);
							Cursor eventsCursor = dbHelper.getEventsByGUID(guid);

							// Cancel acts only when exactly one local row has the GUID; zero or
							// several matches leave everything untouched and do not count as a
							// change.
							if (eventsCursor.getCount() == 1)
							{
								// Find old event id
								long deletedEventId = eventsCursor
										.getLong(eventsCursor
												.getColumnIndex("event_id"));
								
								AlarmUtils.cancelReminder(mActivity, deletedEventId);
								dbHelper.deleteEventById(deletedEventId);
								
								// A cancelled appointment loses its alarm, then the app's row,
								// then the calendar event.
								CalendarHelper.deleteEventById(mActivity,
										deletedEventId);
								updated = true;
							}
							
							eventsCursor.close();
							dbHelper.close();
						}
					}

					// Sync was completed successfully -> update sync time
					SharedPreferences sharedPref = PreferenceManager
							.getDefaultSharedPreferences(mActivity);
					// The sync time is stored as epoch milliseconds in string form.
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString(mActivity
							.getString(R.string.pref_lastUpdated_key), String
							.valueOf(new Date().getTime()));
					editor.apply();

					// GetSystemDetailListTask clears this same flag on account, domain and code
					// 190 errors.
					sharedPref = mActivity.getSharedPreferences(
							"Main",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedPref.edit();
					edit.putBoolean("valid", true);
					edit.apply();
					
					if (updated)
						return 0;
					else
						return 1;
				}
				else
				{
					String errorMessage = results
							.getPropertyAsString("ErrorMessage");
					return AppUtils.convertToErrorCode(errorMessage);
				}
			}
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			return 990;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return 991;
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			return 992;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return 993;
		}
		return 999;
	}

	/**
	 * Only code 1 is handled here: a short no-update toast, a call to AlarmUtils.setAutoSync and
	 * the delegate's onSyncPersonalCompleted; every other code, including 0, goes to the
	 * superclass.
	 */
	@Override
	protected void onPostExecute(Integer errorCode)
	{
		if (mDialog.isShowing())
		{
			mDialog.dismiss();
		}

		switch (errorCode)
		{
			// nothing changed on the server
			case 1:
				Toast.makeText(mActivity, R.string.message_no_update,
						Toast.LENGTH_SHORT).show();
				AlarmUtils.setAutoSync(mActivity);
				
				if (mDelegate != null)
					mDelegate.onSyncPersonalCompleted();
				break;

			default:
				super.onPostExecute(errorCode);
		}
	}
}
