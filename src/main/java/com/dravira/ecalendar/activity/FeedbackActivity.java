/*
 * Collects free-text feedback, confirms it, and posts it with app, OS and device details to a SOAP
 * web service off the main thread. onCreate builds the three info strings once and shows them;
 * onClick checks the input and connectivity, asks for confirmation, then assembles one message and
 * hands it to SendFeedbackTask. The task shows a blocking progress dialog and reduces the call to
 * an integer result code. On the main thread that code picks a toast, and only success closes the
 * screen.
 */
package com.dravira.ecalendar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravira.common.ASMApp;
import com.dravira.common.ASMDevice;
import com.dravira.common.ASMobile;
import com.dravira.common.Utils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.R;

import java.io.IOException;
import java.net.UnknownHostException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParserException;

public class FeedbackActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "FeedbackActivity";

    private TextView tvAppInfo;
    private TextView tvOsInfo;
    private TextView tvModelInfo;
    private EditText etFeedback;
    private Button btSend;

    /**
     * Built once in onCreate and reused both for the on-screen labels and for the specification
     * section of the sent message, so both always show the same text.
     */
    private String mAppInfo;
    private String mModelInfo;
    private String mOsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        tvAppInfo = (TextView) findViewById(R.id.tv_app_name);
        tvOsInfo = (TextView) findViewById(R.id.tv_os_version);
        tvModelInfo = (TextView) findViewById(R.id.tv_model_no);

        etFeedback = (EditText) findViewById(R.id.et_feedback);
        btSend = (Button) findViewById(R.id.bt_send);
        btSend.setOnClickListener(this);

        mAppInfo = getString(R.string.app_name) + " v" + ASMApp.getVersion();
        tvAppInfo.setText(mAppInfo);

        // Example: release 8.1.0 on API 27 gives "Android 8.1.0 (SDK: 27)".
        mOsInfo = "Android " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")";
        tvOsInfo.setText(mOsInfo);

        mModelInfo = Build.MANUFACTURER + " " + Build.MODEL;
        tvModelInfo.setText(mModelInfo);
    }

    @Override
    public void onClick(View v) {
        // Checks run from cheapest to costliest: empty text first, then connectivity, and only
        // then the confirmation dialog. Either failed check shows a toast and sends nothing.
        if (TextUtils.isEmpty(etFeedback.getText())) {
            Toast.makeText(this, R.string.message_empty_feedback, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Utils.isOnline(this)) {
            Toast.makeText(this, R.string.message_no_network_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this).setTitle(R.string.feedback)
                .setMessage(R.string.confirmation_send_feedback)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The message reads: the feedback heading and a newline, the user's text,
                        // a blank line, the specification heading, then three "label: value" lines
                        // for app, OS and model. No trailing newline follows the model line.
                        String feedback = etFeedback.getText().toString();
                        String title = getString(R.string.feedback) + ":\n";
                        String info = "\n\n" + getString(R.string.specification) + ":\n";
                        String appInfo = getString(R.string.application_name) + ": " + mAppInfo + "\n";
                        String osInfo = getString(R.string.os_version) + ": " + mOsInfo + "\n";
                        String modelInfo = getString(R.string.model_number) + ": " + mModelInfo;
                        String content = title + feedback + info + appInfo + osInfo + modelInfo;

                        new SendFeedbackTask().execute(content);
                    }
                }).show();
    }

    /**
     * Takes the assembled message as its only parameter and returns a result code that
     * onPostExecute turns into a toast.
     */
    private class SendFeedbackTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialog = new ProgressDialog(FeedbackActivity.this);
            // The dialog can be dismissed neither by the back key nor by touching outside, so the
            // user waits until onPostExecute closes it.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMessage(getString(R.string.message_sending_feedback));
            mDialog.setIndeterminate(true);
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                String url = AppUtils.getWebServiceUrl(FeedbackActivity.this);
                String namespace = AppUtils.getWebServiceNameSpace(FeedbackActivity.this);
                String methodName = "PostByMoblie";
                // The SOAP action is the namespace and method name joined by a slash.
                String methodAction = namespace + "/" + methodName;
                SoapObject rpc = new SoapObject(namespace, methodName);
                rpc.addProperty("Session", ASMDevice.getInstance().getSession(FeedbackActivity.this));
                rpc.addProperty("DeviceID", ASMobile.getProperty("di", getApplicationContext()));
                rpc.addProperty("IDType", ASMobile.getProperty("dt", getApplicationContext()));
                rpc.addProperty("AppID", ASMApp.getAppId());
                rpc.addProperty("Message", strings[0]);

                SoapPrimitive primitive = (SoapPrimitive) Utils.callASMSoapWebService(FeedbackActivity.this, url,
                        namespace, methodName, rpc, methodAction).getResponse();
                if (primitive != null) {
                    // Boolean.valueOf gives true only for the text "true", ignoring case, so 0
                    // means the service accepted the message and any other reply gives 1. A null
                    // response falls through to 999.
                    return Boolean.valueOf(primitive.toString()) ? 0 : 1;
                }
            } catch (UnknownHostException e) {
                Log.e(TAG, e.toString());
                return 990;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                return 991;
            } catch (XmlPullParserException e) {
                Log.e(TAG, e.toString());
                return 992;
            }

            return 999;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // Only 0, 1 and 990 have their own messages. 991, 992 and 999 all reach the default
            // branch, which puts the number into the formatted error text.
            switch (result) {
                case 0:
                    Toast.makeText(FeedbackActivity.this, R.string.message_feedback_sent, Toast.LENGTH_SHORT).show();
                    // Only a successful send closes the screen. On every other result the typed
                    // feedback stays in place so it can be sent again.
                    FeedbackActivity.this.finish();
                    break;

                case 1:
                    Toast.makeText(FeedbackActivity.this, R.string.message_feedback_failed, Toast.LENGTH_SHORT).show();
                    break;

                case 990:
                    Toast.makeText(FeedbackActivity.this, R.string.message_cannot_connect, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    String message = String.format(getString(R.string.message_unhandled_error_with_code), result);
                    Toast.makeText(FeedbackActivity.this, message, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
