/*
 * Sends app-level requests (login log, version check, update URL, update details, feedback and
 * error reports) to SOAP web services, tagging each one with the app id and version kept in two
 * static fields. One of the init overloads must run first, because every request reads appId or
 * version from those fields, and they stay null until an init sets them. Each request builds a
 * SoapObject from string resources and hands it to Utils.callASMSoapWebService. The public queries
 * log failures and return false or null, while the feedback calls pass exceptions up to their
 * caller. SendErrorReportTask wraps the error report in an AsyncTask and turns each outcome into
 * an integer code.
 */
package com.dravira.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.UnknownHostException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParserException;

public final class ASMApp {
   private static final boolean INTERNAL = false;
   public static final String PROPERTY_VUD_DETAILS = "details";
   public static final String PROPERTY_VUD_FORCE_UPDATE = "forceupdate";
   public static final String PROPERTY_VUD_VERSION = "version";
   /**
    * Shared by every request method. It is null until an init runs, and init(Context) sets it to
    * null just before it throws when the manifest key is absent.
    */
   private static String appId;
   private static String version;

   private ASMApp() {
   }

   /**
    * Returns true only when the service's reply text reads "true", ignoring case. Boolean.valueOf
    * turns any other text, such as "1" or "yes", into false, and a null response or any exception
    * during the call also gives false.
    */
   public static final boolean appLoginLog(Context context) {
      ASMDevice device = ASMDevice.getInstance();
      String serviceUrl = Utils.getNewASMAppServiceUrl(context, false);
      String namespace = context.getString(R.string.WS_ASMAppService_NS);
      String method = context.getString(R.string.WS_ASMAppService_Method_appLoginLog);
      SoapObject request = new SoapObject(namespace, method);
      request.addProperty("session", ASMDevice.getInstance().getSession(context));
      request.addProperty("DeviceID", device.getDeviceId(context));
      request.addProperty("IDType", device.getIdType(context));
      request.addProperty("appID", appId);
      request.addProperty("appOS", "android");

      SoapPrimitive response;
      try {
         response = (SoapPrimitive)Utils.callASMSoapWebService(context, serviceUrl, namespace, method, request, namespace + "/" + method).getResponse();
      } catch (Exception e) {
         Log.e("appLoginLog", e.toString());
         return false;
      }

      if (response != null) {
         try {
            return Boolean.valueOf(response.toString());
         } catch (Exception e) {
            Log.e("appLoginLog", e.toString());
         }
      }

      return false;
   }

   /**
    * Returns the service's reply as plain text, or null when the call throws or the response is
    * null. Unlike checkUpdate, it sends the session and not the local version.
    */
   public static final String checkCurrentVersion(Context context) {
      String serviceUrl = Utils.getNewASMAppServiceUrl(context, false);
      String namespace = context.getString(R.string.WS_ASMAppService_NS);
      String method = context.getString(R.string.WS_ASMAppService_Method_checkCurrentVersion);
      SoapObject request = new SoapObject(namespace, method);
      request.addProperty("session", ASMDevice.getInstance().getSession(context));
      request.addProperty("appID", appId);
      request.addProperty("appType", "native");
      request.addProperty("appOS", "android");

      SoapPrimitive response;
      try {
         response = (SoapPrimitive)Utils.callASMSoapWebService(context, serviceUrl, namespace, method, request, namespace + "/" + method).getResponse();
      } catch (Exception e) {
         Log.e("checkCurrentVersion", e.toString());
         return null;
      }

      if (response != null) {
         try {
            return response.toString();
         } catch (Exception e) {
            Log.e("checkCurrentVersion", e.toString());
         }
      }

      return null;
   }

   /**
    * Sends the locally known version as currentVersion and no session. If init has not run,
    * version is null and goes out as such.
    */
   public static final boolean checkUpdate(Context context) {
      String serviceUrl = Utils.getNewASMAppServiceUrl(context, false);
      String namespace = context.getString(R.string.WS_ASMAppService_NS);
      String method = context.getString(R.string.WS_ASMAppService_Method_checkUpdate);
      SoapObject request = new SoapObject(namespace, method);
      request.addProperty("appID", appId);
      request.addProperty("appType", "native");
      request.addProperty("appOS", "android");
      request.addProperty("currentVersion", version);

      SoapPrimitive response;
      try {
         response = (SoapPrimitive)Utils.callASMSoapWebService(context, serviceUrl, namespace, method, request, namespace + "/" + method).getResponse();
      } catch (Exception e) {
         Log.e("checkUpdate", e.toString());
         return false;
      }

      if (response != null) {
         try {
            return Boolean.valueOf(response.toString());
         } catch (Exception e) {
            Log.e("checkUpdate", e.toString());
         }
      }

      return false;
   }

   public static final String getAppId() {
      return appId;
   }

   /**
    * Returns the reply text unparsed, so the caller gets whatever the service sends, or null on
    * failure.
    */
   public static final String getUpdateUrl(Context context) {
      String serviceUrl = Utils.getNewASMAppServiceUrl(context, false);
      String namespace = context.getString(R.string.WS_ASMAppService_NS);
      String method = context.getString(R.string.WS_ASMAppService_Method_getUpdateURL);
      SoapObject request = new SoapObject(namespace, method);
      request.addProperty("session", ASMDevice.getInstance().getSession(context));
      request.addProperty("appID", appId);
      request.addProperty("appType", "native");
      request.addProperty("appOS", "android");

      SoapPrimitive response;
      try {
         response = (SoapPrimitive)Utils.callASMSoapWebService(context, serviceUrl, namespace, method, request, namespace + "/" + method).getResponse();
      } catch (Exception e) {
         Log.e("getUpdateUrl", e.toString());
         return null;
      }

      if (response != null) {
         try {
            return response.toString();
         } catch (Exception e) {
            Log.e("getUpdateUrl", e.toString());
         }
      }

      return null;
   }

   public static final String getVersion() {
      return version;
   }

   /**
    * Any failure other than a missing package shows up as a NullPointerException thrown to the
    * caller, because only NameNotFoundException is caught. When getApplicationInfo itself fails,
    * appId keeps its earlier value and version becomes "unknown".
    */
   public static final void init(Context context) {
      try {
         Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
         if (metaData != null) {
            appId = metaData.getString("ASMApp.AppId");
            // Assigned before this check, so a missing key leaves appId null even though it may
            // have held a value from an earlier init.
            if (appId == null) {
               throw new NullPointerException("ASMApp.AppId meta-data is not declared in Android manifest under Application node.");
            }

            // Read only after appId is known to be present, so a manifest without the key never
            // updates version.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return;
         }

         throw new NullPointerException("ASMApp.AppId meta-data is not declared in Android manifest under Application node.");
      } catch (PackageManager.NameNotFoundException e) {
         Log.e("init", e.toString());
         version = "unknown";
      }
   }

   /**
    * Takes the app id from the caller rather than the manifest, so a manifest without the
    * meta-data works here. Version still comes from the package, with "unknown" as the fallback.
    */
   public static final void init(Context context, String appId) {
      ASMApp.appId = appId;

      try {
         version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         Log.e("init", e.toString());
         version = "unknown";
      }
   }

   /**
    * Sets both fields without touching a Context or the PackageManager, so the caller must supply
    * the version text itself.
    */
   public static final void init(String appId, String version) {
      ASMApp.appId = appId;
      ASMApp.version = version;
   }

   // Returns 0 when the service accepted the report, 1 when it refused it, 999 without a response.
   private static final int sendErrorReport(Context context, String message) throws UnknownHostException, IOException, XmlPullParserException {
      // The endpoint is two string resources joined end to end, whereas sendFeedback gets its URL
      // from Utils.getFeedbackUrl.
      String serviceUrl = context.getString(R.string.WS_AppStoreServicePublicWS_URL_ATS) + context.getString(R.string.WS_Feedback);
      String namespace = context.getString(R.string.WS_Feedback_NS);
      String method = context.getString(R.string.WS_Feedback_Method_PostByMobile);
      SoapObject request = new SoapObject(namespace, method);
      request.addProperty("session", ASMDevice.getInstance().getSession(context));
      request.addProperty("DeviceID", ASMobile.getProperty("di", context));
      request.addProperty("IDType", ASMobile.getProperty("dt", context));
      request.addProperty("AppID", appId);
      request.addProperty("Message", message);
      // Here the SOAP action is the namespace and the method joined with no "/" between them,
      // unlike the app-service calls above.
      SoapPrimitive response = (SoapPrimitive)Utils.callASMSoapWebService(context, serviceUrl, namespace, method, request, namespace + method).getResponse();
      if (response != null) {
         return Boolean.valueOf(response.toString()) ? 0 : 1;
      } else {
         return 999;
      }
   }

   /**
    * Same request and the same 0, 1 or 999 result as sendErrorReport, but public and sent to the
    * feedback URL. Network and parse exceptions reach the caller.
    */
   public static final int sendFeedback(Context context, String message) throws UnknownHostException, IOException, XmlPullParserException {
      String serviceUrl = Utils.getFeedbackUrl(context, false);
      String namespace = context.getString(R.string.WS_Feedback_NS);
      String method = context.getString(R.string.WS_Feedback_Method_PostByMobile);
      SoapObject request = new SoapObject(namespace, method);
      request.addProperty("session", ASMDevice.getInstance().getSession(context));
      request.addProperty("DeviceID", ASMobile.getProperty("di", context));
      request.addProperty("IDType", ASMobile.getProperty("dt", context));
      request.addProperty("AppID", appId);
      request.addProperty("Message", message);
      SoapPrimitive response = (SoapPrimitive)Utils.callASMSoapWebService(context, serviceUrl, namespace, method, request, namespace + method).getResponse();
      if (response != null) {
         return Boolean.valueOf(response.toString()) ? 0 : 1;
      } else {
         return 999;
      }
   }

   /**
    * Sends its call to the device-service URL but with the app-service namespace. It returns the
    * whole response object, or null if the call or the cast to SoapObject fails.
    */
   public static final SoapObject versionUpdateDetails(Context context) {
      String serviceUrl = Utils.getNewASMDeviceServiceUrl(context, false);
      String namespace = context.getString(R.string.WS_ASMAppService_NS);
      String method = context.getString(R.string.WS_ASMDeviceService_Method_VersionUpdateDetails);
      SoapObject request = new SoapObject(namespace, method);
      request.addProperty("AppID", appId);
      request.addProperty("platform", "android");
      request.addProperty("version", version);

      try {
         return (SoapObject)Utils.callASMSoapWebService(context, serviceUrl, namespace, method, request, namespace + "/" + method).getResponse();
      } catch (Exception e) {
         Log.e("versionUpdateDetails", e.toString());
         return null;
      }
   }

   /**
    * Runs sendErrorReport off the main thread and maps every outcome to one integer. The result is
    * 0, 1 or 999 from the service, 990 when offline or the host cannot be resolved, 991 on other
    * I/O errors, and 992 on a malformed reply.
    */
   public static class SendErrorReportTask extends AsyncTask<String, Void, Integer> {
      /**
       * Static, so every task instance shares these three fields, and each run overwrites them.
       */
      private static String mAppInfo;
      private static String mModelInfo;
      private static String mOsInfo;
      private Context mContext;

      public SendErrorReportTask(Context context) {
         this.mContext = context;
      }

      @Override
      protected Integer doInBackground(String... messages) {
         try {
            // Reads ASMApp.getVersion(), so the report shows "null" or "unknown" when init did not
            // run or could not read the package.
            mAppInfo = this.mContext.getString(R.string.app_name) + " v" + ASMApp.getVersion();
            mOsInfo = "Android " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")";
            mModelInfo = Build.MANUFACTURER + " " + Build.MODEL;
            // Uses only the first argument, so execute() called with no messages throws
            // ArrayIndexOutOfBoundsException, which none of the catches below handle. The report
            // holds the feedback label and the message, a blank line, then the specification
            // heading with the app, OS and model lines.
            StringBuilder builder = new StringBuilder().append(this.mContext.getString(R.string.feedback) + ":\n").append(messages[0])
                  .append("\n\n" + this.mContext.getString(R.string.specification) + ":\n")
                  .append(this.mContext.getString(R.string.application_name) + ": " + mAppInfo + "\n")
                  .append(this.mContext.getString(R.string.os_version) + ": " + mOsInfo + "\n")
                  .append(this.mContext.getString(R.string.model_number) + ": " + mModelInfo);
            // Checks connectivity first, so an offline device gets 990 without any request being
            // sent.
            if (Utils.isOnline(this.mContext)) {
               return ASMApp.sendErrorReport(this.mContext, builder.toString());
            }
            // Being offline and an unresolvable host share the code 990, so the result cannot tell
            // the two apart.
            return 990;
         } catch (UnknownHostException e) {
            Log.e("FeedbackActivity", e.toString());
            return 990;
         } catch (IOException e) {
            Log.e("FeedbackActivity", e.toString());
            return 991;
         } catch (XmlPullParserException e) {
            Log.e("FeedbackActivity", e.toString());
            return 992;
         }
      }

      @Override
      protected void onPostExecute(Integer result) {
         // Unboxing fails on a null result. doInBackground always returns a boxed code, so this
         // works only while that holds.
         if (result != 0) {
            Log.e("ASMErrorReport", "Feedback failed");
         } else {
            Log.i("ASMErrorReport", "Feedback sent");
         }
      }
   }
}
