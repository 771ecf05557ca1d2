/*
 * Fetches the list of systems from the web service and stores each one in the local database
 * behind a cancellable progress dialog. doInBackground sends the device session, parses the JSON
 * string carried in the SOAP primitive and returns an integer code. onPostExecute turns that code
 * into a toast, a delegate callback on success, or onHandleError for account and session errors.
 * onHandleError may also clear the stored validity flag, invalidate the session or call
 * ASMobile.verifyVersion.
 */
package com.dravira.ecalendar.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dravira.common.ASMDevice;
import com.dravira.common.ASMobile;
import com.dravira.common.Utils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.db.DbHelper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParserException;

public class GetSystemDetailListTask
		extends AsyncTask<Void, Void, Integer> implements AppUtils.ErrorHandler
{
	private ProgressDialog mDialog;
	private Activity mActivity;
	private GetSystemDetailDelegate mDelegate;
	
	/**
	 * Called on the UI thread once every system row has been stored.
	 */
	public interface GetSystemDetailDelegate {
		void onUpdateSystemSuccessful();
	}

	public GetSystemDetailListTask(Activity activity, GetSystemDetailDelegate delegate)
	{
		mActivity = activity;
		mDelegate = delegate;
	}
	
	@Override
	protected void onPreExecute()
	{
		// Show progress dialog
		mDialog = new ProgressDialog(mActivity);
		mDialog.setMessage(mActivity
				.getString(R.string.message_synchronizing_system_app));
		// Unlike the sync task, this dialog stays cancellable for the whole request.
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setIndeterminate(true);
		mDialog.show();
	}

	/**
	 * Returns 0 on success, a converted server error code, 990 to 993 for host, I/O, XML and JSON
	 * failures, or 999 when the reply is null.
	 */
	@Override
	protected Integer doInBackground(Void... params)
	{
		String SOAP_URL = AppUtils.getWebServiceUrl(mActivity);
		String SOAP_NAMESPACE = AppUtils.getWebServiceNameSpace(mActivity);
		String methodName = "GetSystemDetailList";
		
		SoapObject request = new SoapObject(SOAP_NAMESPACE, methodName);
		request.addProperty(
				"session",
				ASMDevice.getInstance().getSession(mActivity));

		
		try
		{
			// The response is cast to SoapPrimitive because the data comes back as one JSON
			// string, not a structured SOAP object.
			SoapPrimitive results = (SoapPrimitive) Utils
					.callASMSoapWebService(
							mActivity,
							SOAP_URL,
							SOAP_NAMESPACE,
							"GetSystemDetailList",
							request,
							SOAP_NAMESPACE + "/" + "GetSystemDetailList"
					).getResponse();

			if (results != null)
			{
				String jsonData = results.toString();
				JSONObject jsonObject = new JSONObject(jsonData);
				// isNull is true both when ErrorMessage is missing and when it holds JSON null, so
				// either counts as success.
				boolean success = jsonObject.isNull("ErrorMessage");
				if (success)
				{
					JSONArray dataArr = jsonObject.getJSONArray("SystemLists");
					// Each system is passed to insertOrUpdateSystemDetail with its SystemID and
					// its LastUpdate parsed by AppUtils.parseJSONDate; a JSONException partway
					// leaves earlier rows stored and returns 993.
					for (int i=0; i<dataArr.length(); i++) {
						JSONObject systemDetailObj = dataArr.getJSONObject(i);
						String systemID = systemDetailObj.getString("SystemID");
						String systemName = systemDetailObj.getString("SystemName");
						String lastUpdate = systemDetailObj.getString("LastUpdate");
						Calendar lastUpdateGCal = AppUtils.parseJSONDate(lastUpdate);

						DbHelper dbHelper = new DbHelper(mActivity);
						dbHelper.insertOrUpdateSystemDetail(systemID, systemName, lastUpdateGCal);
						dbHelper.close();
					}

					return 0;
				}
				else
				{
					String errorText = jsonObject.getString("ErrorMessage");
					return AppUtils.convertToErrorCode(errorText);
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
		catch (JSONException e)
		{
			e.printStackTrace();
			return 993;
		}
		return 999;
	}

	@Override
	protected void onPostExecute(Integer errorCode)
	{
		String errorMessage = null;
		if (mDialog.isShowing())
		{
			mDialog.dismiss();
		}

		// Codes 992, 993 and 999 reach the default branch and are shown with their number.
		switch (errorCode)
		{
			case 0:
				Toast.makeText(mActivity, R.string.message_done_synchronizing,
						Toast.LENGTH_SHORT).show();
				if (mDelegate != null) {
					mDelegate.onUpdateSystemSuccessful();
				}
				break;

			// The task's own codes are 0 and 990 to 999, so these can only come from
			// AppUtils.convertToErrorCode.
			case 100:
			case 101:
			case 102:
			case 103:
			case 190:
			case 191:
			case 199:
				onHandleError(errorCode);
				break;

			// network failures
			case 990:
			case 991:
				Toast.makeText(mActivity, R.string.error_unknown_host,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				errorMessage = String.format(mActivity
						.getString(R.string.message_unhandled_error_with_code),
						errorCode);
				Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT)
						.show();
		}
	}

	@Override
	public void onHandleError(int errorCode)
	{
		// These three codes mark the stored account invalid in the "Main" preferences, the flag
		// DeltaSyncPersonalEventsTask sets true after a good sync.
		if ((errorCode == 100)
				|| (errorCode == 102)
				|| (errorCode == 190))
		{
			SharedPreferences sharedPref = mActivity
					.getSharedPreferences(
							"Main",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("valid", false);
			editor.apply();
		}

		// Codes 190 and 191 have no case of their own here and fall to the default unhandled-error
		// toast.
		switch (errorCode)
		{
			case 103:
				Toast.makeText(mActivity, R.string.error_invalid_session,
						Toast.LENGTH_SHORT).show();
				// An invalid session also makes the device singleton discard its session through
				// invalidate.
				ASMDevice.getInstance().invalidate(mActivity);
				break;

			case 100:
			case 199:
				Toast.makeText(mActivity, R.string.error_invalid_account,
						Toast.LENGTH_SHORT).show();
				break;

			case 102:
				Toast.makeText(mActivity, R.string.error_unsupported_domain,
						Toast.LENGTH_SHORT).show();
				break;

			case 101:
				Toast.makeText(mActivity,
						R.string.error_device_is_not_registered,
						Toast.LENGTH_SHORT).show();
				// For an unregistered device, ASMobile.verifyVersion is called with true after the
				// message.
				ASMobile.verifyVersion(mActivity, true);
				break;

			default:
				String errorMessage = String.format(mActivity
						.getString(R.string.message_unhandled_error_with_code),
						errorCode);
				Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT)
						.show();
				break;
		}
	}
}
