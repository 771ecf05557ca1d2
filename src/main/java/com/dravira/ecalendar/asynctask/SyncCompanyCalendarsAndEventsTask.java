/*
 * Downloads the company holiday calendars from a SOAP web service on a background thread and
 * brings each one into the device calendar when it is new or when the server's last-update time is
 * newer than the stored one. onPreExecute shows a cancellable progress dialog, doInBackground
 * reports each calendar to onProgressUpdate through publishProgress, and onPostExecute turns the
 * integer result into a toast, an error action or the delegate callback. doInBackground sets
 * mCalendarName before each getHolidayEvents call, and getHolidayEvents finds the calendar to
 * rewrite by that name.
 */
package com.dravira.ecalendar.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.dravira.common.ASMDevice;
import com.dravira.common.ASMobile;
import com.dravira.common.DateTimeUtils;
import com.dravira.common.Utils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.PrefHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.db.DbHelper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The progress values are published as (calendar name, zero-based index, total count), and the
 * Integer result is either a sync code or an error code.
 */
public class SyncCompanyCalendarsAndEventsTask extends AsyncTask<Void, Object, Integer> implements AppUtils.ErrorHandler {

	public interface SyncCompanyEventsDelegate {
		void onSyncCompanyCompleted();
	}

	/**
	 * 0 and 1 are the two success results; the network and parse failures in doInBackground return
	 * 990 to 993, and 999 means cancelled or no response.
	 */
	private static final int SYNC_COMPLETED = 0;
	private static final int SYNC_NOTHING_TO_UPDATE = 1;

	private Activity mActivity;
	private ProgressDialog mDialog;
	/**
	 * Holds the display name of the calendar being processed, so it must be assigned before
	 * getHolidayEvents is called for that calendar.
	 */
	private String mCalendarName;
	private SyncCompanyEventsDelegate mDelegate;

	public SyncCompanyCalendarsAndEventsTask(Activity activity, SyncCompanyEventsDelegate delegate) {
		mActivity = activity;
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mActivity);
		mDialog.setMessage(mActivity.getString(R.string.message_retrieving_company_calendars));
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		// Cancelling calls cancel(true), which interrupts the background call; AsyncTask then
		// calls onCancelled instead of onPostExecute, so this toast is the only feedback the user
		// gets.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
				Toast.makeText(mActivity, R.string.cancelled, Toast.LENGTH_SHORT).show();
			}
		});
		mDialog.show();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// The index is zero-based, so the third of five calendars (i = 2, count = 5) is shown as 3
		// of 5; the argument order must match the publishProgress call.
		String message = String.format(Locale.getDefault(), mActivity.getString(R.string.message_processing_calendars), 
				values[0], ((Integer) values[1]) + 1, values[2]);
		mDialog.setMessage(message);
	}

	@Override
	protected Integer doInBackground(Void... params) {

		String SOAP_URL = AppUtils.getWebServiceUrl(mActivity);
		String NAMESPACE = AppUtils.getWebServiceNameSpace(mActivity);
		String METHOD = "GetHolidayListBySession";
		String ACTION = NAMESPACE + "/" + METHOD;

		boolean hasNewCalendar = false;

		SoapObject request = new SoapObject(NAMESPACE, METHOD);
		request.addProperty("session", ASMDevice.getInstance().getSession(mActivity));

		try {

			SoapObject response = (SoapObject) Utils.callASMSoapWebService(mActivity, SOAP_URL, NAMESPACE, METHOD, request, ACTION).getResponse();
			// Cancellation is checked only here, after the holiday list has arrived; with a null
			// response, 999 falls to the default branch in onPostExecute.
			if (isCancelled() || response == null) {
				return 999;
			}

			// From this point the user can no longer cancel, so the loop runs through to its end
			// once calendars start being rewritten.
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);

			String errorMessage = response.getPropertySafelyAsString("ErrorMessage");
			if (!TextUtils.isEmpty(errorMessage)) {
				// The server's error text becomes a numeric code, which onPostExecute dispatches,
				// for example 101 or 103.
				return AppUtils.convertToErrorCode(errorMessage);
			}
			else {
				SoapObject holidays = (SoapObject) response.getProperty("Holidays");
				// An empty Holidays list skips the loop, and the method returns
				// SYNC_NOTHING_TO_UPDATE.
				int count = holidays.getPropertyCount();
				for (int i = 0; i < count; i++) {

					SoapObject holiday = (SoapObject) holidays.getProperty(i);
					String id = holiday.getPropertyAsString("ID");
					String calendarName = holiday.getPropertyAsString("CalendarName");
					String companyCode = holiday.getPropertyAsString("CompanyCode");
					String site = holiday.getPropertyAsString("Site");
					String language = holiday.getPropertyAsString("Language");
					Calendar lastUpdateCal = DateTimeUtils.toCalendar(holiday.getPropertyAsString("LastUpdate"));

					mCalendarName = AppUtils.getCompanyCalendarName(site, language);
					publishProgress(mCalendarName, i, count);

					// A fresh DbHelper and cursor are opened for each holiday, and the finally
					// block closes both, even on an early return.
					DbHelper dbHelper = new DbHelper(mActivity);
					Cursor calCursor = dbHelper.getCompanyCalendarById(id);
					try {
						if (calCursor.moveToFirst()) {
							// make sure that we fetch the newer calendars
							long lastServerUpdate = lastUpdateCal.getTimeInMillis();
							long lastLocalUpdate = calCursor.getLong(calCursor.getColumnIndex("last_modified"));
							// The comparison is strict: a server time of 1000 against a stored
							// 1000 is skipped, while 1001 triggers a full refetch.
							if (lastServerUpdate > lastLocalUpdate) {
								// a calendar moved to another site or language gets its local calendar
								CalendarHelper.insertCalendarIfNotExist(mActivity, mCalendarName, 0);
								// get all events again, as getHolidayEvents replaces every event
								// of the calendar
								int error = getHolidayEvents(companyCode, site, language, 0);
								// An error returns at once, so holidays later in the list are not
								// processed in this run.
								if (error != 0) return error;
								// The stored last_modified must move forward only after the events are
								// written; if getHolidayEvents fails, the old stamp stays and the
								// next run retries.
								dbHelper.insertOrUpdateCompanyCalendar(id, calendarName, companyCode, site, language, lastUpdateCal);
								hasNewCalendar = true;
							}
						}
						else {
							// The returned calendar id is needed below to add the new calendar to
							// the displayed calendars.
							long calendarId = CalendarHelper.insertCalendarIfNotExist(mActivity, mCalendarName, 0);

							int error = getHolidayEvents(companyCode, site, language, 0);
							if (error != 0) return error;

							// stored only once the events are written, so a failed fetch is retried
							dbHelper.insertOrUpdateCompanyCalendar(id, calendarName, companyCode, site, language, lastUpdateCal);

							// by default, the new calendar will be added to display calendar list
							PrefHelper.addDisplayCalendar(mActivity, calendarId);
							hasNewCalendar = true;
						}
					} finally {
						calCursor.close();
						dbHelper.close();
					}
				}
				// One changed calendar is enough for SYNC_COMPLETED.
				return hasNewCalendar ? SYNC_COMPLETED : SYNC_NOTHING_TO_UPDATE;
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
			// 990 and 991 both show the unknown-host message in onPostExecute.
			return 990;
		} catch (IOException e) {
			e.printStackTrace();
			return 991;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return 992;
		} catch (ParseException e) {
			e.printStackTrace();
			// 992 and 993 have no case of their own and end in the generic error toast.
			return 993;
		}

	}

	@Override
	protected void onPostExecute(Integer result) {

		if (mDialog.isShowing())
			mDialog.dismiss();


		// Codes 190, 191, 199 and 100 to 103 go to onHandleError, but only 101 and 103 get a
		// specific action there; the rest get the generic message with their code.
		switch (result) {

		case SYNC_COMPLETED:
			Toast.makeText(mActivity, R.string.message_done_synchronizing, Toast.LENGTH_SHORT).show();
			// The delegate is notified after both success results and never after an error.
			if (mDelegate != null)
				mDelegate.onSyncCompanyCompleted();
			break;

		case 190:
		case 191:
		case 199:
			onHandleError(result);
			break;

			/**
			 * unknown host
			 */
		case 990:
		case 991:
			Toast.makeText(mActivity, R.string.error_unknown_host, Toast.LENGTH_SHORT).show();
			break;


			/**
			 * no update
			 */
		case SYNC_NOTHING_TO_UPDATE:
			Toast.makeText(mActivity, R.string.message_no_update, Toast.LENGTH_SHORT).show();
			if (mDelegate != null)
				mDelegate.onSyncCompanyCompleted();
			break;

		case 100:
		case 101:
		case 102:
		case 103:
			onHandleError(result);
			break;

		default:
			String message = String.format(mActivity.getString(R.string.message_unhandled_error_with_code), result);
			Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
			break;
		}

	}


	@Override
	public void onHandleError(int code) {

		switch (code) {
		case 101:
			Toast.makeText(mActivity, R.string.error_device_is_not_registered, Toast.LENGTH_SHORT).show();
			// 101 means the device is not registered, so the version check is run again.
			ASMobile.verifyVersion(mActivity, true);
			break;

		case 103:
			Toast.makeText(mActivity, R.string.error_invalid_session, Toast.LENGTH_SHORT).show();
			// 103 clears the stored session.
			ASMDevice.getInstance().invalidate(mActivity);
			break;

		default:
			String message = String.format(mActivity.getString(R.string.message_unhandled_error_with_code), code);
			Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces every event of the calendar named by mCalendarName with the server's list. Returns 0,
	 * or the error code of the server's error message, so the caller keeps the old last-update time.
	 */
	private int getHolidayEvents(String companyCode, String site, String lang, long lastUpdate) throws IOException, XmlPullParserException, ParseException {

		final String SOAP_URL = AppUtils.getWebServiceUrl(mActivity);
		final String NAMESPACE = AppUtils.getWebServiceNameSpace(mActivity);
		final String METHOD = "GetHolidayEventsBySession";
		final String ACTION = NAMESPACE + "/" + METHOD;

		// Both callers pass 0, so the lastUpdate sent is the epoch, and the server is asked for
		// the full event list.
		Calendar lastModify = GregorianCalendar.getInstance();
		lastModify.setTimeInMillis(lastUpdate);

		SoapObject request = new SoapObject(NAMESPACE, METHOD);
		request.addProperty("session", ASMDevice.getInstance().getSession(mActivity));
		request.addProperty("from", "");
		request.addProperty("to", "");
		request.addProperty("companyCode", companyCode);
		request.addProperty("site", site);
		request.addProperty("lang", lang);
		request.addProperty("lastUpdate", DateTimeUtils.fromCalendar(lastModify));

		SoapObject soapResult = (SoapObject) Utils.callASMSoapWebService(mActivity, SOAP_URL, NAMESPACE, METHOD, request, ACTION).getResponse();

		// A null response is treated as success, so the caller still stores the new last-update
		// time.
		if (soapResult == null) {
			return 0;
		}

		String errorMessage = soapResult.getPropertySafelyAsString("ErrorMessage");
		if (!TextUtils.isEmpty(errorMessage)) {
			return AppUtils.convertToErrorCode(errorMessage);
		}

		// ensure that the calendar and its events created successfully
		// then we construct the events and persist them into the calendar
		else {
			// If no calendar with this owner and name exists, nothing is deleted or inserted, and
			// 0 is returned.
			Cursor calendarCur = CalendarHelper.getCalendarByOwnerAndName(mActivity, "ASM eCalendar", mCalendarName);
			try {
				if (calendarCur.getCount() > 0) {
					long calendarId = calendarCur.getLong(calendarCur.getColumnIndex(android.provider.CalendarContract.Calendars._ID));

					// delete all events of the calendar
					CalendarHelper.deleteEventsByCalendarId(mActivity, calendarId);

					// and insert new
					SoapObject holidayEvents = (SoapObject) soapResult.getProperty("HolidayEvents");
					int holidayEventsCount = holidayEvents.getPropertyCount();
					for (int i = 0; i < holidayEventsCount; i++) {
						SoapObject holidayEvent = (SoapObject) holidayEvents.getProperty(i);
						String description = holidayEvent.getPropertyAsString("Title");
						Calendar date = DateTimeUtils.toCalendar(holidayEvent.getPropertyAsString("Date"));

						// holidays are all-day events, which must be in UTC timezone
						date.add(Calendar.MILLISECOND, date.getTimeZone().getOffset(date.getTimeInMillis()));
						// Start and end are the same instant, with the all-day flag set.
						long eventId = CalendarHelper.insertEvent(mActivity, calendarId, site, description, site, date, 
								date, true, date.getTimeZone(), null);
						// holiday event currently has no alarm
						CalendarHelper.deleteReminderByEventId(mActivity, eventId);
					}
				}
			} finally {
				calendarCur.close();
			}
		}
		return 0;
	}

}
