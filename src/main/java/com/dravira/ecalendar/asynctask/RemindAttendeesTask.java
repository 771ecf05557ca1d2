/*
 * Sends an alert message to a list of recipients through the AlertWebApp SOAP operation and
 * reports whether the server accepted it. params[0] is the message text, and every later non-null
 * argument becomes one 'string' entry in the Badge list; the stored session and the app ID go
 * along with them. Only a reply whose text reads true counts as sent; every other outcome, network
 * failures included, ends in the unhandled-error toast with its code.
 */
package com.dravira.ecalendar.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dravira.common.ASMApp;
import com.dravira.common.ASMDevice;
import com.dravira.common.Utils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.R;

import java.io.IOException;
import java.net.UnknownHostException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class RemindAttendeesTask extends AsyncTask<String, Void, Integer> {
    private Context mContext;
    private AlertDelegate mDelegate;
    private ProgressDialog mDialog;

    public interface AlertDelegate {
        void onAlertSent();
    }

    /**
     * Takes a Context rather than an Activity, but that context must be able to show a
     * ProgressDialog.
     */
    public RemindAttendeesTask(Context context, AlertDelegate delegate) {
        mContext = context;
        mDelegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage(mContext.getString(R.string.message_sending));
        // The dialog cannot be dismissed by the user, so it stays until onPostExecute removes it.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        String url = AppUtils.getWebServiceUrl(mContext);
        String nameSpace = AppUtils.getWebServiceNameSpace(mContext);
        Integer errorCode = 999;
        // execute needs the message as its first argument; the remaining arguments are recipients.
        String msgContent = params[0];

        SoapObject requestMessage = new SoapObject(nameSpace, "AlertWebApp");
        requestMessage.addProperty("Session", ASMDevice.getInstance().getSession(mContext));
        requestMessage.addProperty("AppID", ASMApp.getAppId());
        // Example: for the message "Room changed" the Title becomes "[", then the app name, then
        // "] Room changed", while MsgContent stays "Room changed".
        requestMessage.addProperty("Title", "[" + mContext.getString(R.string.app_name) + "] " + msgContent);
        requestMessage.addProperty("MsgContent", msgContent);
        requestMessage.addProperty("type", "2");
        requestMessage.addProperty("para", "");

        SoapObject badge = new SoapObject(nameSpace, "Badge");
        // Starts at 1 because params[0] is the message; null entries are skipped, so a call with
        // only the message sends an empty Badge.
        for (int i = 1; i < params.length; i++) {
            if (params[i] != null) badge.addProperty("string", params[i]);
        }
        requestMessage.addProperty("Badge", badge);

        try {
            SoapSerializationEnvelope envelope = Utils.callASMSoapWebService(
                    mContext,
                    url,
                    nameSpace,
                    "AlertWebApp",
                    requestMessage,
                    nameSpace + "/AlertWebApp"
            );
            SoapPrimitive resultMessage = (SoapPrimitive) (envelope.getResponse());
            if (resultMessage != null) {
                // Boolean.valueOf is true only for "true" in any letter case; a "false" reply
                // leaves errorCode at 999, as does a null response.
                boolean result = Boolean.valueOf(resultMessage.toString());
                if (result == true) {
                    errorCode = 0;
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

        return errorCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Any nonzero code, including 990 and 991 from network failures, falls into the generic
        // toast with its number, and the delegate is called only on 0.
        if (result == 0) {
            Toast.makeText(mContext, R.string.message_sent, Toast.LENGTH_SHORT).show();
            if (mDelegate != null) {
                mDelegate.onAlertSent();
            }
        } else {
            String message = String.format(
                    mContext.getString(R.string.message_unhandled_error_with_code),
                    result
            );
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }
}
