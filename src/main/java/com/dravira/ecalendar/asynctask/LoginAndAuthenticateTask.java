/*
 * Signs a user in through the SyncMyOutlookAppointmentAuth SOAP operation and, on success, keeps
 * the credentials and the device identity the server returns. doInBackground takes domain,
 * username and password from params, AES-encrypts the password with the key and IV decoded from
 * ASMobile, sends it with the device and app identifiers, and folds the reply into one integer
 * code. A true Result writes domain, encrypted username and password to the default preferences,
 * sets 'valid' in the Main preferences and saves SecureCode and DeviceID; a false one maps
 * ErrorMessage through AppUtils.convertToErrorCode. onPostExecute dismisses the progress dialog
 * and routes the code to a toast, the delegate or onHandleError.
 */
package com.dravira.ecalendar.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dravira.common.ASMApp;
import com.dravira.common.ASMDevice;
import com.dravira.common.ASMobile;
import com.dravira.common.CryptoUtils;
import com.dravira.common.DateTimeUtils;
import com.dravira.common.Utils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.R;

import java.io.IOException;
import java.net.UnknownHostException;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * mActivity backs the dialog, both preference files and every toast, so it must stay usable until
 * onPostExecute; mDelegate may be null.
 */
public class LoginAndAuthenticateTask extends AsyncTask<String, Void, Integer>
        implements AppUtils.ErrorHandler {
    private Activity mActivity;
    private LoginDelegate mDelegate;
    private ProgressDialog mDialog;

    public LoginAndAuthenticateTask(Activity activity, LoginDelegate delegate) {
        mActivity = activity;
        mDelegate = delegate;
    }

    public interface LoginDelegate {
        void onLoginAndAuthenticateSuccessful();
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mActivity);
        mDialog.setMessage(mActivity.getString(R.string.message_signing_in));
        // Cancelling only hides the dialog; the task keeps running and still writes preferences on
        // success, and onPostExecute checks isShowing before dismissing.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setIndeterminate(true);
        mDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        String url = AppUtils.getWebServiceUrl(mActivity);
        String nameSpace = AppUtils.getWebServiceNameSpace(mActivity);
        // execute needs domain, username and password in this order; fewer than three arguments
        // throws before any request is built.
        String domain = params[0];
        String username = params[1];
        String password = params[2];
        String encryptedUsername;
        // Remains 999 when the envelope holds a null response; there is no JSON here, so this task
        // never produces 993.
        Integer errorCode = 999;

        byte[] key = Base64.decode(ASMobile.CRYPTO_KEY);
        byte[] IV = Base64.decode(ASMobile.CRYPTO_IV);
        // The bytes come from getBytes in the platform default charset; with the same key and IV
        // the same input gives the same Base64 text, so the password sent here is the very string
        // stored below.
        String encryptedPassword = Base64.encode(CryptoUtils.aesEncrypt(password.getBytes(), key, IV));

        SoapObject requestMessage = new SoapObject(nameSpace, "SyncMyOutlookAppointmentAuth");
        requestMessage.addProperty("domain", domain);
        requestMessage.addProperty("user_acc", username);
        requestMessage.addProperty("pwd", encryptedPassword);
        requestMessage.addProperty("startDate", DateTimeUtils.unixEpoch());
        requestMessage.addProperty("endDate", DateTimeUtils.unixEpoch());
        requestMessage.addProperty("deviceId", ASMDevice.getInstance().getDeviceId(mActivity));
        requestMessage.addProperty("idType", ASMDevice.getInstance().getIdType(mActivity));
        requestMessage.addProperty("jsonAppointments", null);
        requestMessage.addProperty("appID", ASMApp.getAppId());

        try {
            SoapSerializationEnvelope envelope = Utils.callASMSoapWebService(
                    mActivity,
                    url,
                    nameSpace,
                    "SyncMyOutlookAppointmentAuth",
                    requestMessage,
                    nameSpace + "/SyncMyOutlookAppointmentAuth"
            );
            // The response is a complex object whose Result, ErrorMessage, SecureCode and DeviceID
            // properties are read below.
            SoapObject resultMessage = (SoapObject) (envelope.getResponse());
            if (resultMessage != null) {
                // Boolean.valueOf yields true only for the text "true" in any letter case.
                // Example: "True" logs in, while "1", "yes" or an empty string take the error
                // branch.
                boolean result = Boolean.valueOf(resultMessage.getPropertyAsString("Result"));
                if (result == true) {
                    errorCode = 0;
                    // The username travels to the server as typed but is stored only in encrypted
                    // form, with the same key and IV as the password.
                    encryptedUsername = Base64.encode(CryptoUtils.aesEncrypt(username.getBytes(), key, IV));
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(mActivity.getString(R.string.pref_domain_key), domain);
                    editor.putString(mActivity.getString(R.string.pref_username_key), encryptedUsername);
                    editor.putString(mActivity.getString(R.string.pref_password_key), encryptedPassword);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so later readers in this process see the new values even if the
                    // write has not finished.
                    editor.apply();

                    SharedPreferences mainSettings = mActivity.getSharedPreferences("Main", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mainSharedPreferencesEditor = mainSettings.edit();
                    mainSharedPreferencesEditor.putBoolean("valid", true);
                    mainSharedPreferencesEditor.apply();

                    // onPostExecute reads this secure code to decide on the success toast, so it
                    // must be stored before doInBackground returns.
                    ASMobile.setSecureCode(mActivity, resultMessage.getPropertyAsString("SecureCode"));
                    ASMDevice.getInstance().setDeviceId(resultMessage.getPropertyAsString("DeviceID"));
                } else {
                    String errorMessage = resultMessage.getPropertyAsString("ErrorMessage");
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

        return errorCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        switch (result) {
            // Network failures 990 and 991 share the unknown-host message; 992 and 999 fall to the
            // default branch and show their number.
            case 990:
            case 991:
                Toast.makeText(mActivity, R.string.error_unknown_host, Toast.LENGTH_SHORT).show();
                break;
            case 0:
                // When the stored secure code equals "-1", ignoring case, the success toast is
                // skipped, but the delegate is still called.
                if (!ASMobile.getSecureCode(mActivity).equalsIgnoreCase("-1")) {
                    Toast.makeText(mActivity, R.string.message_login_successful, Toast.LENGTH_SHORT).show();
                }
                if (mDelegate != null) {
                    mDelegate.onLoginAndAuthenticateSuccessful();
                }
                break;
            // Server codes go to onHandleError; 191 has no case there and ends in its default
            // branch.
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
        // Only 100, 102 and 190 clear the 'valid' flag that a successful login sets. Example: 190
        // clears it and then shows the unhandled-error toast with 190, since the switch has no
        // case for it.
        if (errorCode == 100 || errorCode == 102 || errorCode == 190) {
            SharedPreferences mainSettings = mActivity.getSharedPreferences("Main", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mainSettings.edit();
            editor.putBoolean("valid", false);
            editor.apply();
        }

        // 199 and 100 share the invalid-account message; 101 also runs ASMobile.verifyVersion and
        // 103 also invalidates the ASMDevice singleton, each after its toast.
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
