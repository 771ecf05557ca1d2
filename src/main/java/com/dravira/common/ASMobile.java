/*
 * Bridges a host app to the separately installed ASMobile companion package. It checks whether
 * that package is present and reads the device id and id type from one-line files in an ASMobile
 * folder on external storage, falling back to ASMDevice. When the package is missing or its values
 * are empty, it prompts the user with download or update dialogs. A secure code comes from the
 * companion's shared preferences and is mirrored to an AES-encrypted hidden file. That code keys
 * an HMAC-SHA1 over the device values and a timestamp, which goes into a SOAP auth header. Every
 * member is static and nothing is cached, so each call rereads storage.
 */
package com.dravira.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * METHOD LIST:
 * - isInstalled();
 * -- Check if mobile app is installed
 * - isValid();
 * -- check if the properties are all good in the mobile app
 * - verifyVersion();
 * -- flexible ask user if they want to install mobile app
 * - showDownloadDialog();
 * -- ask for install
 * - showUpdateDialog();
 * -- ask for update
 * - launchASMobile();
 * -- show app
 * - getSecureCode();
 * - buildAuthHeader();
 * - buildAuthString();
 */
public final class ASMobile {
    /**
     * Each key names a file in the external data directory, and getProperty also uses it to pick
     * the ASMDevice fallback.
     */
    public static final String PROPERTY_DEVICE_ID = "di";
    public static final String PROPERTY_DEVICE_TYPE = "dt";

    private static final boolean DEBUG = false;
    /**
     * Passed to Utils.getNativeNewAuthUrl by the nonce, session and session-check calls to choose
     * the service URL.
     */
    private static final boolean INTERNAL = false;
    /**
     * isInstalled probes this package, launchASMobile starts it, and getSecureCode opens its
     * shared preferences.
     */
    private static final String PACKAGE_NAME = "com.dravira.ASMMobile";
    /**
     * Serves both as the folder name under external storage and as the name of the companion's
     * shared preferences file.
     */
    private static final String DIRECTORY_NAME = "ASMobile";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ASMobile() {
    }

    public static final File getExternalDataDirectory() {
        // The directory is resolved on every call, so it follows the current external storage
        // root.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME);
    }

    /**
     * Returns the trimmed first line of the file named after the property. Any failure is
     * swallowed and leaves content null: a missing file, unreadable storage, or an empty file
     * (readLine returns null, so trim throws).
     */
    public static final String getProperty(final String property, Context context) {
        BufferedReader reader = null;
        String content = null;

        try {
            File directory = getExternalDataDirectory();
            File prop = new File(directory, property);

            reader = new BufferedReader(new FileReader(prop));
            content = reader.readLine().trim();
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // A null or blank value falls back to ASMDevice only for di or dt, compared
        // case-insensitively. Any other property comes back as null or an empty string.
        if (content == null || TextUtils.isEmpty(content)) {
            if (property.equalsIgnoreCase(PROPERTY_DEVICE_ID)) {
                content = ASMDevice.getInstance().getDeviceId(context);
            } else if (property.equalsIgnoreCase(PROPERTY_DEVICE_TYPE)) {
                content = ASMDevice.getInstance().getIdType(context);
            }
        }

        return content;
    }

    public static final boolean isInstalled(Context context) {
        boolean installed = false;

        try {
            PackageManager pm = context.getPackageManager();
            // Only NameNotFoundException is caught, so it is the only way the result stays false.
            pm.getPackageInfo(PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    /**
     * All three checks must pass. Because getProperty falls back to ASMDevice, a missing file
     * alone makes this false only when the fallback also yields an empty value.
     */
    public static final boolean isValid(Context context) {
        return isInstalled(context) && !TextUtils.isEmpty(getProperty(PROPERTY_DEVICE_ID, context)) && !TextUtils.isEmpty(getProperty(PROPERTY_DEVICE_TYPE, context));
    }

    /**
     * Deprecated. Use {@link #verifyVersion(Activity, boolean)} instead
     */
    @Deprecated
    public static final boolean verifyVersion(Activity context) {
        // Same branching as the two-argument overload with isRequired false, so both dialogs can
        // be dismissed without closing the activity.
        boolean valid = false;

        if (!isInstalled(context)) {
            showDownloadDialog(context, false);
        } else if (!isValid(context)) {
            showUpdateDialog(context, false);
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * @return true if ASMobile is installed and there is no need for an updated.
     * false if ASMobile is not installed OR if ASMobile needs an update.
     */
    public static final boolean verifyVersion(Activity context, boolean isRequired) {
        boolean valid = false;

        // Not installed leads to the download dialog, and installed but invalid leads to the
        // update dialog. The result is false in both cases and does not wait for the user, because
        // show() returns at once.
        if (!isInstalled(context)) {
            showDownloadDialog(context, isRequired);
        } else if (!isValid(context)) {
            showUpdateDialog(context, isRequired);
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Attempts to launch ASMobile by invoking the PACKAGE_NAME. If ASMobile is not yet
     * installed, then show a download dialog ({@link #showDownloadDialog}) to request
     * from the user to download.
     */
    public static final void launchASMobile(final Activity context, final boolean isRequired) {
        if (!isInstalled(context)) {
            showDownloadDialog(context, isRequired);
        } else {
            // The companion is launched through its own launcher intent rather than a named
            // activity.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
            context.startActivity(intent);
        }
    }

    /**
     * Asks whether or not to download ASMOBILE from the app store
     */
    private static final void showDownloadDialog(final Activity context, boolean requireUpdate) {
        // With the default settings, Cancel only dismisses and OK opens the store page and
        // finishes the calling activity.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("ASMobile")
                .setMessage(R.string.asmobile_not_installed)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The store URL comes from Utils.getASMAppStoreBaseUrl with false as its
                        // flag. Finishing afterwards removes the calling activity from the back
                        // stack.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getASMAppStoreBaseUrl(context, false))));
                        context.finish();
                    }
                });

        // The builder keeps the last value set, so these calls replace the message and Cancel
        // handler. In required mode, Cancel, back and outside taps all finish the activity,
        // leaving no way to continue without installing.
        if (requireUpdate) {
            dialog.setMessage(R.string.asmobile_not_installed_required)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            context.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            context.finish();
                        }
                    });
        }

        dialog.show();
    }

    /**
     * Asks if the user wants to update ASMobile
     */
    private static final void showUpdateDialog(final Activity context, boolean requireUpdate) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("ASMobile")
                .setMessage(R.string.asmobile_outdated)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The update is delegated to the companion app itself. requireUpdate is
                        // passed on so that, if the package has vanished, the resulting download
                        // dialog uses the same strictness.
                        launchASMobile(context, requireUpdate);
                        context.finish();
                    }
                });

        // Like the download dialog, required mode makes every dismissal finish the calling
        // activity.
        if (requireUpdate) {
            dialog.setMessage(R.string.asmobile_outdated_required)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            context.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            context.finish();
                        }
                    });
        }

        dialog.show();
    }

    /**
     * The Base64 key and IV are shared by getSecureCode and setSecureCode, so the hidden file can
     * only be read back with these same values. They are decoded again on each use.
     */
    public static final String CRYPTO_KEY = "yO7rD5vydLEZ7CtruAsZGJnxr3L46v0Syl6Hv95G4kU=";
    public static final String CRYPTO_IV = "teSok9HsrBUhT+m7vIieag==";

    /**
     * Prefers the companion's stored "securecode" and rewrites the hidden file from it so the copy
     * stays current. Otherwise it decrypts the hidden .myasmpt file. "-1" marks a missing code
     * throughout.
     */
    public static final String getSecureCode(Context context) {
        String defaultSecureCode = "-1";
        String mobileActivity = "-1";
        try {
            Context appContext = context.createPackageContext(PACKAGE_NAME, 0);
            SharedPreferences sharedPrefs = appContext.getSharedPreferences(DIRECTORY_NAME, 0);
            // "-1" is also the default here, so a missing preference and a stored "-1" both send
            // control to the file branch below.
            mobileActivity = sharedPrefs.getString("securecode", defaultSecureCode);
        } catch (PackageManager.NameNotFoundException e) {

        }
        // Also reached when the companion is not installed, since createPackageContext then throws
        // NameNotFoundException and the value stays "-1".
        if (mobileActivity.equalsIgnoreCase(defaultSecureCode)) {
            String sdCard = Environment.getExternalStorageDirectory().getPath() + "/" + DIRECTORY_NAME + "/.myasmpt";
            try {
                String extStorageState = Environment.getExternalStorageState();

                // When storage is not mounted this whole branch is skipped and the result stays
                // "-1".
                if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
                    File checkFile = new File(sdCard);

                    if (checkFile.exists()) {
                        FileInputStream fin = new FileInputStream(checkFile);

                        StringBuffer fileContent = new StringBuffer("");
                        byte[] buffer = new byte[1024];


                        int n = 0;
                        // The file is read in 1024-byte chunks until read returns -1. Each chunk
                        // is decoded on its own, which keeps characters whole as long as the file
                        // holds the ASCII Base64 text that setSecureCode writes.
                        while ((n = fin.read(buffer)) != -1) {
                            fileContent.append(new String(buffer, 0, n));
                        }
                        fin.close();

                        String toEncrypt = fileContent.toString();
                        byte[] rawKey = Base64.decode(CRYPTO_KEY);

                        byte[] rawIv = Base64.decode(CRYPTO_IV);
                        // Reverses setSecureCode: the text is Base64-decoded, then AES-decrypted
                        // with the shared key and IV.
                        byte[] encArr = CryptoUtils.aesDecrypt(Base64.decode(toEncrypt), rawKey, rawIv);

                        mobileActivity = new String(encArr);
                    } else {
                        mobileActivity = defaultSecureCode;
                    }
                }
            } catch (Exception e) {
                // Any failure while reading, decoding or decrypting, including a null result
                // reaching new String, falls back to "-1".
                mobileActivity = defaultSecureCode;
            }
        } else {
            // Only a real code from preferences reaches here, so the file is overwritten with that
            // code.
            setSecureCode(context, mobileActivity);
        }

        // A blank or whitespace-only code is reported as "-1", so callers need to test only one
        // sentinel.
        if (mobileActivity.trim().equalsIgnoreCase("")) {
            return "-1";
        } else {
            return mobileActivity;
        }
    }

    /**
     * AES-encrypts the code with the shared key and IV, Base64-encodes it, and overwrites the
     * hidden file. Every I/O error is printed rather than thrown.
     */
    public static final void setSecureCode(Context context, String securityCode) {
        try {
            byte[] rawKey = Base64.decode(CRYPTO_KEY);

            byte[] rawIv = Base64.decode(CRYPTO_IV);
            try {
                securityCode = Base64.encode(CryptoUtils.aesEncrypt(securityCode.getBytes(), rawKey, rawIv));
            } catch (Exception e) {
            }

            String extStorage = Environment.getExternalStorageDirectory().getPath() + "/" + DIRECTORY_NAME + "/";
            String extStorageFile = Environment.getExternalStorageDirectory().getPath() + "/" + DIRECTORY_NAME + "/" + ".myasmpt";
            File directory = new File(extStorage);
            if (!directory.exists()) {
                // mkdir creates only the final ASMobile folder, so it depends on the external
                // storage root already existing.
                directory.mkdir();
            }

            File checkFile = new File(extStorageFile);
            if (!checkFile.exists()) {
                checkFile.createNewFile();
            }

            // Opening without append truncates the file, so each call fully replaces the previous
            // code.
            FileOutputStream fos = new FileOutputStream(checkFile);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(securityCode);
            osw.flush();
            osw.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static final Element buildAuthHeader(Context context, String namespace,
                                                String timestamp, String appId) {

        // Uses "Authentication2" as the header name and the child names deviceid, IDType, auth,
        // appid, in that order.
        return buildAuthHeader(context, namespace, timestamp, appId, "Authentication2",
                new String[] {"deviceid", "IDType", "auth", "appid"});
    }

    /**
     * properties must hold at least four names, since indexes 0 to 3 become device id, id type,
     * HMAC auth string and app id. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static final Element buildAuthHeader(Context context, String namespace,
                                                String timestamp, String appId,
                                                String headerName, String[] properties) {
        Element header = new Element().createElement(namespace, headerName);
        Element child;

        child = new Element().createElement(namespace, properties[0]);
        child.addChild(Node.TEXT, getProperty(PROPERTY_DEVICE_ID, context));
        header.addChild(Node.ELEMENT, child);

        child = new Element().createElement(namespace, properties[1]);
        child.addChild(Node.TEXT, getProperty(PROPERTY_DEVICE_TYPE, context));
        header.addChild(Node.ELEMENT, child);

        child = new Element().createElement(namespace, properties[2]);
        // The timestamp is not written to the header itself; it only enters through this digest.
        child.addChild(Node.TEXT, buildAuthString(context, timestamp));
        header.addChild(Node.ELEMENT, child);

        child = new Element().createElement(namespace, properties[3]);
        child.addChild(Node.TEXT, appId);
        header.addChild(Node.ELEMENT, child);

        return header;
    }

    /**
     * Signs "deviceId|idType|timestamp", for example "abc|2|12345", with HMAC-SHA1 keyed by the
     * secure code. When no code is found, getSecureCode returns "-1", which is not empty, so the
     * digest is still computed with "-1" as the key.
     */
    private static final String buildAuthString(Context context, String timestamp) {
        String deviceId = getProperty(PROPERTY_DEVICE_ID, context);         // DeviceID
        String idType = getProperty(PROPERTY_DEVICE_TYPE, context);         // IDType
        String secureKey = getSecureCode(context);  // Secure Code
        String content = deviceId + "|" + idType + "|" + timestamp;

        return TextUtils.isEmpty(secureKey) ? "" : CryptoUtils.hmacSha1Digest(content, secureKey);
    }

    /**
     * Uses the plain SOAP call with no request body and namespace plus method name as the action.
     * It returns null when the response is null or the call throws.
     */
    protected static final String getNonce(Context context) {
        String url = Utils.getNativeNewAuthUrl(context, INTERNAL);
        String namespace = context.getString(R.string.WS_NativeNewAuth_NS);
        String methodName = context.getString(R.string.WS_NativeNewAuth_Method_getNonce);

        SoapObject request = null;
        String nonce = null;
        try {
            SoapPrimitive response = (SoapPrimitive) Utils.callASMSoapWebService(context, url, namespace, methodName, request, namespace + methodName).getResponse();
            if (response != null) {
                nonce = response.toString();
            }
        } catch (Exception e) {
            Log.e("getNonce", e.toString());
        }

        return nonce;
    }

    public static final String getSession(Context context) {
        String url = Utils.getNativeNewAuthUrl(context, INTERNAL);
        String namespace = context.getString(R.string.WS_NativeNewAuth_NS);
        String methodName = context.getString(R.string.WS_NativeNewAuth_Method_getsession);

        SoapObject request = null;
        String sessionId = null;
        try {


            // Goes through the authenticated variant, so the auth header built above is involved
            // in getting a session.
            SoapPrimitive response = (SoapPrimitive) Utils.callASMSoapWebServiceWithNewAuthentication(context, url, namespace, methodName, request, namespace + methodName).getResponse();
            if (response != null) {
                sessionId = response.toString();
                // A "-1" reply marks the session invalid. The hidden file is then reset to an
                // encrypted "-1", and "-1" is still returned to the caller.
                if (sessionId.equals("-1")) {
                    setSecureCode(context, "-1");
                    Log.w("getSession", "Invalid session: -1");
                }
            }
        } catch (Exception e) {
            Log.e("getSession", "exception" + e.toString());
        }

        return sessionId;
    }

    public static final boolean checkSession(Context context, String sessionId) {
        String url = Utils.getNativeNewAuthUrl(context, INTERNAL);
        String namespace = context.getString(R.string.WS_NativeNewAuth_NS);
        String methodName = context.getString(R.string.WS_NativeNewAuth_Method_checksession);

        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("sessionid", sessionId);

        boolean success = false;
        try {
            SoapPrimitive response = (SoapPrimitive) Utils.callASMSoapWebServiceWithNewAuthentication(context, url, namespace, methodName, request, namespace + methodName).getResponse();
            if (response != null) {
                // parseBoolean is true only for "true" in any case. Any other reply, a null
                // response or an exception leaves this false.
                success = Boolean.parseBoolean(response.toString());
            }
        } catch (Exception e) {
            Log.e("checkSession", e.toString());
        }

        return success;
    }
}
