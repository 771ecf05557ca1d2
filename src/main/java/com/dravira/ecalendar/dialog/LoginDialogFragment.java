package com.dravira.ecalendar.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dravira.common.ASMobile;
import com.dravira.common.CryptoUtils;
import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.asynctask.LoginAndAuthenticateTask;
import com.dravira.ecalendar.asynctask.LoginTask;
import com.dravira.ecalendar.asynctask.SyncCompanyCalendarsAndEventsTask;

import org.kobjects.base64.Base64;

/**
 * Sign-in dialog. Keeps itself open on invalid input and closes only when a login task reports
 * success through one of the two delegate callbacks.
 */
public class LoginDialogFragment extends DialogFragment
        implements
        View.OnClickListener,
        LoginTask.LoginDelegate,
        LoginAndAuthenticateTask.LoginDelegate
{
    private EditText etAccount;
    private EditText etPassword;
    private CheckBox chkSync;
    private View view;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(getActivity(), R.style.Theme_CustomDialog);

        LayoutInflater inflater = LayoutInflater.from(contextThemeWrapper);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        view = inflater.inflate(R.layout.dialog_login, null);

        etAccount = (EditText) view.findViewById(R.id.et_account);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        chkSync = (CheckBox) view.findViewById(R.id.chk_sync);

        initData();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        // Positive button gets a null listener here because the listener is attached in onStart.
        // That way a click does not dismiss the dialog automatically and validation can keep it
        // open.
        builder.setCancelable(true)
                .setView(view)
                .setTitle(R.string.sign_in)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sign_in, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog,
        // so we have to do it after this point
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null)
        {
            d.setCanceledOnTouchOutside(false);
            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the positive button's listener means only onClick decides when the dialog
            // closes, through the success callbacks.
            positive.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view)
    {
        // The account is trimmed but the password is not, so leading and trailing spaces stay part
        // of the password.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();

        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password))
        {
            // Show a Toast notification
            Toast.makeText(getActivity(), R.string.alert_empty_account_password, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (account.indexOf("\\") == -1)
        {// lacking backslash to separate domain and username
            // Show a Toast notification
            Toast.makeText(getActivity(), R.string.alert_use_backslash, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Split account by backslash into two parts: domain and username
        String domain   = account.split("\\\\", -1)[0].trim();
        // A limit of -1 keeps empty strings, so "CORP\" or "\" yields an empty part that is
        // caught below instead of causing an index error. Text after a second backslash is
        // dropped.
        String username = account.split("\\\\", -1)[1].trim();

        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(username))
        {// domain or username are empty
            // Show a Toast notification
            Toast.makeText(getActivity(), R.string.alert_empty_domain_username, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // hide soft keyboard
        WidgetUtils.hideSoftKeyboard(getActivity());

        // if secure code is not found in shared preference
        if (ASMobile.getSecureCode(getActivity()).equalsIgnoreCase("-1"))
        {// login and authenticate the combination
            // The secure code is "-1" when none is stored, so the combined login-and-authenticate
            // task runs. Otherwise the plain login task runs.
            new LoginAndAuthenticateTask(getActivity(), this)
                    .execute(domain, username, password);
        }
        else
        {// authenticate the combination
            new LoginTask(getActivity(), this)
                    .execute(domain, username, password);
        }
    }

    @Override
    public void onLoginSuccessful()
    {
        // Dismiss dialog
        getDialog().dismiss();

        // Sync runs only after a successful login and only if the checkbox is ticked. The hosting
        // activity must implement SyncCompanyEventsDelegate or the cast fails.
        if (chkSync.isChecked())
        {
            // sync company calendar and events
            new SyncCompanyCalendarsAndEventsTask(
                    getActivity(),
                    (SyncCompanyCalendarsAndEventsTask.SyncCompanyEventsDelegate) getActivity())
                    .execute();
        }
    }

    @Override
    public void onLoginAndAuthenticateSuccessful()
    {
        // Dismiss dialog
        getDialog().dismiss();

        if (chkSync.isChecked())
        {
            // sync company calendar and events
            new SyncCompanyCalendarsAndEventsTask(
                    getActivity(),
                    (SyncCompanyCalendarsAndEventsTask.SyncCompanyEventsDelegate)getActivity())
                    .execute();
        }
    }

    private void initData()
    {
        // get data from shared preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String domain = sharedPreferences.getString(getString(R.string.pref_domain_key), "");
        String username = sharedPreferences.getString(getString(R.string.pref_username_key), "");

        // decrypt username
        if (!TextUtils.isEmpty(username))
        {
            byte[] key = Base64.decode(ASMobile.CRYPTO_KEY);
            byte[] iv = Base64.decode(ASMobile.CRYPTO_IV);
            // If decryption fails, the stack trace is printed and the raw stored value is used as
            // the username.
            try {
                username = new String(CryptoUtils.aesDecrypt(Base64.decode(username), key, iv));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        String account = domain + "\\" + username;
        // With nothing stored the concatenation is just "\". Setting the field to null leaves it
        // empty so the user is not shown a lone backslash.
        if (account.equals("\\"))
        {
            account = null;
        }

        // populate data
        etAccount.setText(account);
    }
}
