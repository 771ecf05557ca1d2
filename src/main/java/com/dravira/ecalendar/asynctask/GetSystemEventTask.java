/*
 * Fetches the events of one system from the GetSystemEvent SOAP operation on a background thread
 * while a progress dialog spins, then reports the outcome as a toast. onPreExecute shows the
 * dialog. doInBackground builds the request from the system ID in params[0] plus the stored
 * session and device properties, and reduces every outcome to one integer code. onPostExecute
 * dismisses the dialog and routes that code to a toast, the delegate or onHandleError. Code 0
 * means success, 990 to 993 mark local network or parsing failures, other values come from
 * AppUtils.convertToErrorCode on the server's message, and 999 remains when the envelope carries a
 * null response.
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

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs its callbacks in AsyncTask order, so mDialog exists by the time onPostExecute reads it;
 * mActivity backs the dialog, the preferences and every toast, so it must stay usable until the
 * task ends.
 */
public class GetSystemEventTask extends AsyncTask<String, Void, Integer>
        implements AppUtils.ErrorHandler {
    private Activity mActivity;
    private ProgressDialog mDialog;
    /**
     * May be null, in which case a successful fetch only shows the toast.
     */
    private GetSystemEventDelegate mDelegate;

    public interface GetSystemEventDelegate {
        void onUpdateSystemSuccessful();
    }

    public GetSystemEventTask(Activity activity, GetSystemEventDelegate delegate) {
        mActivity = activity;
        mDelegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mActivity);
        mDialog.setMessage("System event?");
        // Cancelling only dismisses the dialog; nothing here cancels the task, so doInBackground
        // still finishes and onPostExecute runs, which is why it checks isShowing before
        // dismissing.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setIndeterminate(true);
        mDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        String url = AppUtils.getWebServiceUrl(mActivity);
        String nameSpace = AppUtils.getWebServiceNameSpace(mActivity);
        // execute must be given the system ID as its first argument.
        String systemId = params[0];
        // Fallback code: it survives only when the envelope holds a null response, and
        // onPostExecute then shows it as an unhandled error with that number.
        Integer errorCode = 999;

        SoapObject requestMessage = new SoapObject(nameSpace, "GetSystemEvent");
        requestMessage.addProperty("session", ASMDevice.getInstance().getSession(mActivity));
        requestMessage.addProperty("systemID", systemId);
        requestMessage.addProperty("deviceID", ASMobile.getProperty("di", mActivity));
        requestMessage.addProperty("IDType", ASMobile.getProperty("dt", mActivity));

        try {
            SoapSerializationEnvelope envelope = Utils.callASMSoapWebService(
                    mActivity,
                    url,
                    nameSpace,
                    "GetSystemEvent",
                    requestMessage,
                    nameSpace + "/GetSystemEvent"
            );
            // The reply is a SOAP primitive whose text is a JSON object; malformed text here ends
            // in the JSONException branch as 993.
            SoapPrimitive resultMessage = (SoapPrimitive) (envelope.getResponse());
            if (resultMessage != null) {
                JSONObject responseJSON = new JSONObject(resultMessage.toString());
                // isNull is true both when ErrorMessage is absent and when it holds JSON null, so
                // either counts as success.
                if (responseJSON.isNull("ErrorMessage")) {
                    String id = "";
                    String systemName = "";
                    String title = "";
                    String detail = "";
                    String from = "";
                    String to = "";
                    Calendar start, end;

                    // getJSONArray and each getString throw JSONException when a key is missing,
                    // so one incomplete event aborts the whole call with 993 instead of being
                    // skipped; an empty Events array still succeeds.
                    JSONArray jArray = responseJSON.getJSONArray("Events");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject eventJSON = jArray.getJSONObject(i);
                        id = eventJSON.getString("ID");
                        systemName = eventJSON.getString("SystemName");
                        title = eventJSON.getString("Title");
                        detail = eventJSON.getString("Detail");
                        from = eventJSON.getString("From");
                        to = eventJSON.getString("To");

                        start = AppUtils.parseJSONDate(from);
                        end = AppUtils.parseJSONDate(to);

                        System.out.println(id + systemName + title + detail + start + end);
                    }

                    // Reached only after every event has been read and its dates parsed.
                    errorCode = 0;
                } else {
                    String errorMessage = responseJSON.getString("ErrorMessage");
                    errorCode = AppUtils.convertToErrorCode(errorMessage);
                }
            }
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            errorCode = 990;
        }
        catch (IOException e) {
            e.printStackTrace();
            errorCode = 991;
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            errorCode = 992;
        }
        catch (JSONException e) {
            e.printStackTrace();
            errorCode = 993;
        }

        return errorCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if(mDialog.isShowing()){
            mDialog.dismiss();
        }
        // Example: 990 and 991 share the unknown-host message, while 992, 993 and 999 fall to
        // default and show the unhandled-error text with their number.
        switch (result) {
            case 990:
            case 991:
                Toast.makeText(mActivity, R.string.error_unknown_host, Toast.LENGTH_SHORT).show();
                break;
            case 0:
                Toast.makeText(mActivity, "Event GET!", Toast.LENGTH_SHORT).show();
                if (mDelegate != null) {
                    mDelegate.onUpdateSystemSuccessful();
                }
                break;
            // Only these server codes reach onHandleError; 191 has no case there and ends in its
            // default branch.
            case 100:
            case 101:
            case 102:
            case 103:
            case 199:
            case 190:
            case 191:
                onHandleError(result);
                break;
            default:
                String message = String.format(
                        mActivity.getString(R.string.message_unhandled_error_with_code),
                        result
                );
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onHandleError(int errorCode) {
        // Only 100, 102 and 190 clear the 'valid' flag in the Main preferences. Example: 190
        // clears the flag and then, having no case below, shows the unhandled-error toast with
        // 190, while 199 shows invalid-account but leaves the flag set.
        if (errorCode == 100 || errorCode == 102 || errorCode == 190) {
            SharedPreferences mainSettings = mActivity.getSharedPreferences("Main", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mainSettings.edit();
            editor.putBoolean("valid", false);
            editor.apply();
        }

        // Each branch shows its toast first; 101 then runs ASMobile.verifyVersion and 103 then
        // invalidates the ASMDevice singleton for this activity.
        switch (errorCode) {
            case 199:
            case 100:
                Toast.makeText(mActivity, R.string.error_invalid_account, Toast.LENGTH_SHORT).show();
                break;
            case 101:
                Toast.makeText(mActivity, R.string.error_device_is_not_registered, Toast.LENGTH_SHORT).show();
                ASMobile.verifyVersion(mActivity, true);
                break;
            case 102:
                Toast.makeText(mActivity, R.string.error_unsupported_domain, Toast.LENGTH_SHORT).show();
                break;
            case 103:
                Toast.makeText(mActivity, R.string.error_invalid_session, Toast.LENGTH_SHORT).show();
                ASMDevice.getInstance().invalidate(mActivity);
                break;
            default:
                String message = String.format(
                        mActivity.getString(R.string.message_unhandled_error_with_code),
                        errorCode
                );
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
