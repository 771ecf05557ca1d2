/*
 * Static helpers for an Android client that talks to SOAP web services through ksoap2.
 * Connectivity checks report whether Wi-Fi or mobile data is connected. Two call paths each build
 * a .NET-style SOAP 1.1 envelope and return it for the caller to parse: one authenticates with an
 * HTTP Basic header built from string resources, the other with a SOAP header element. The URL
 * getters pick a base address by site and testing flag, then append a service path. Three static
 * settings (debug logging, internal mode, timeout) are shared by all calls and read when each call
 * runs, so they must be set before the calls they should affect.
 */
package com.dravira.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dravira.ksoap2.MarshalDouble;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 *	Static utils class.
 *
 */
public final class Utils {

	/*
	Internet Access
	*/

	public static final boolean isOnline(Context context) {
		// True when either Wi-Fi or mobile data is connected. Wi-Fi is asked first, so the mobile
		// lookup is skipped when Wi-Fi is up, and no other network type is considered.
		return isOnline(context, ConnectivityManager.TYPE_WIFI) || isOnline(context, ConnectivityManager.TYPE_MOBILE);
	}

	public static final boolean isOnline(Context context, int networkType) {
		// devices without this network type return no info
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(networkType);
		// A null info object counts as offline, and so does a network that exists but is only
		// connecting or disconnected.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 *	Internal use to call ASM WS easily.<br>
	 *	Mainly used internally, so it is not recommended for external use. 
	 * 	
	 *  @param	context				The context used to read the WS credentials.
	 *  @param	url					The URL of the web service.

	 *	@param	namespace			Namespace of the SOAP Web Service object (not used).
	 *	@param	soapObjName			Name of the SOAP WS object (only used in the debug log).
	 *	@param	soapObj				The SoapObject inludes info (e.g. method name, parameters included) to call Web Service.
	 *	@param	soapAction			the WS action (e.g. method name) of the webservice to be called.
	 *	
	 *  @return	The SoapSerializationEnvelope object to represent the response from the server (For custom parsing). 
	 *
	 *	@throws IOException
	 *	@throws XmlPullParserException
	 */
	public static final SoapSerializationEnvelope callASMSoapWebService(Context context, String url, String namespace, String soapObjName, SoapObject soapObj, String soapAction) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// The dotNet flag makes ksoap2 write the envelope in the form .NET services expect.
		soapSerializationEnvelope.dotNet = true;
		soapSerializationEnvelope.setOutputSoapObject(soapObj);
		// The marshaller is registered on this envelope alone, so every call registers it again
		// before sending.
		new MarshalDouble().register(soapSerializationEnvelope);

		// Two string resources are joined as user:password, the form HTTP Basic authentication
		// encodes in Base64; getBytes uses the platform default charset.
		String username = context.getString(R.string.WS_username) + ":" + context.getString(R.string.WS_password);
		ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
		headerList.add(new HeaderProperty("Authorization", "Basic " + Base64.encode(username.getBytes())));

		// TIMEOUT is read at call time, so setTimeout only affects calls started afterwards; the
		// default 50000 means fifty seconds, since ksoap2 takes milliseconds.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(url, TIMEOUT);
		// This must be set before call, because the transport only keeps requestDump and
		// responseDump when debug is on, and the logging below reads them.
		androidHttpTransport.debug = DEBUG_MODE;
		// Sends the request with the extra Authorization header and parses the reply into the same
		// envelope; network and parse failures propagate as IOException or XmlPullParserException.
		androidHttpTransport.call(soapAction, soapSerializationEnvelope, headerList);

		if (DEBUG_MODE) {
			Log.i("callASMSoapWebService", "URL: " + url + "/" + soapObjName);
			Log.i("callASMSoapWebService", androidHttpTransport.requestDump);
			Log.i("callASMSoapWebService", androidHttpTransport.responseDump);
			Log.i("callASMSoapWebService", "--------------------");
		}

		return soapSerializationEnvelope;
	}

	public static final SoapSerializationEnvelope callASMSoapWebServiceWithNewAuthentication(Context context, String url, String namespace, String methodName, SoapObject soapObj, String soapAction) throws IOException, XmlPullParserException {
		Log.w("getSession", "callASMSoapWebServiceWithNewAuthentication");
		// The nonce is fetched before the call and passed down; the next overload adds the app id,
		// so all three overloads end in the eight-argument version.
		String nonce = ASMobile.getNonce(context);
		return callASMSoapWebServiceWithNewAuthentication(context, url, namespace, methodName, soapObj, soapAction, nonce);
	}

	public static final SoapSerializationEnvelope callASMSoapWebServiceWithNewAuthentication(Context context, String url, String namespace, String methodName, SoapObject soapObj, String soapAction, String nonce) throws IOException, XmlPullParserException {
		String appId = ASMApp.getAppId();
		return callASMSoapWebServiceWithNewAuthentication(context, url, namespace, methodName, soapObj, soapAction, nonce, appId);
	}

	public static final SoapSerializationEnvelope callASMSoapWebServiceWithNewAuthentication(Context context, String url, String namespace, String methodName, SoapObject soapObj, String soapAction, String nonce, String appId) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		try {
			soapSerializationEnvelope.dotNet = true;
			// With no body supplied, an empty request is built from namespace and methodName, so a
			// call that takes no parameters can pass null.
			if (soapObj == null) {
				soapObj = new SoapObject(namespace, methodName);
			}
			soapSerializationEnvelope.setOutputSoapObject(soapObj);

			// Here authentication travels as a SOAP header element built from the nonce and app
			// id, so the transport call below sends no extra HTTP header list.
			Element authHeader = ASMobile.buildAuthHeader(context, namespace, nonce, appId);
			soapSerializationEnvelope.headerOut = new Element[]{authHeader};

			HttpTransportSE androidHttpTransport = new HttpTransportSE(url, TIMEOUT);
			androidHttpTransport.debug = DEBUG_MODE;
			androidHttpTransport.call(soapAction, soapSerializationEnvelope);

			if (DEBUG_MODE) {
				Log.i("callASMSoapWebService", "URL: " + url + "/" + methodName);
				Log.i("callASMSoapWebService", androidHttpTransport.requestDump);
				Log.i("callASMSoapWebService", androidHttpTransport.responseDump);
				Log.i("callASMSoapWebService", "--------------------");
			}
		}
		catch (Exception e) {
			// Failures are logged and rethrown unchanged; the precise rethrow keeps the declared
			// IOException and XmlPullParserException types.
			Log.i("callASMSoapWebService", e.toString());
			throw e;
		}
		return soapSerializationEnvelope;
	}

	public static final void setDebugMode(boolean value) {
		DEBUG_MODE = value;
	}

	/**
	 * When false, the transports keep no dumps and neither call path logs request or response.
	 */
	private static boolean DEBUG_MODE = false;

	public static final void setTestingMode(boolean value) {
		INTERNAL = value;
	}

	/**
	 * When true, every base URL getter returns its internal address, whatever testingMode the
	 * caller passes.
	 */
	private static boolean INTERNAL = false;

	public static final void setTimeout(int value) {
		TIMEOUT = value;
	}
	public static final int DEFAULT_TIMEOUT = 50000;
	private static int TIMEOUT = DEFAULT_TIMEOUT;

	// check SSL certificates against the platform's default trust store
	@Deprecated
	public static final void trustAllHostsOld() {
	    // Install the platform's default trust managers
	    try {
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            // A null keystore makes the factory use the system's default CA store.
	            tmf.init((KeyStore) null);
	            TrustManager[] trustManagers = tmf.getTrustManagers();
	            SSLContext sc = SSLContext.getInstance("TLS");
	            sc.init(null, trustManagers, new SecureRandom());
	            // This replaces a process-wide default, so every HttpsURLConnection opened
	            // afterwards uses this context, not only this class's calls.
	            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	    } catch (Exception e) {
	            // On failure the stack trace is only printed, and the previous default socket
	            // factory stays in place.
	            e.printStackTrace();
	    }
	}

	public static final void trustAllHosts() {
		trustAllHostsOld();
	}

	public static final String getStackTrace(Exception e) {
	    // The result is the exception's toString followed by one line per frame prefixed "at ",
	    // e.g. "java.io.IOException: timeout\nat a.B.c(B.java:10)"; causes are not included.
	    StringBuilder builder = new StringBuilder(e.toString());
	    for (int i = 0 ; i < e.getStackTrace().length ; i++) {
	        builder.append("\nat "+ e.getStackTrace()[i]);
	    }
	    return builder.toString();
	}

	protected static final String getASMAppStoreServicePublicBaseUrl(Context context, boolean testingMode) {
		// The site must equal "ATS" exactly; any other value, including an unrecognised one,
		// selects the HKG resources.
		if (LocationUtils.getSite(context).equals("ATS")) {
			// The caller's testingMode and the global INTERNAL flag are ORed, so either one
			// selects the internal address.
			if (testingMode || INTERNAL) {
				return context.getString(R.string.WS_AppStoreServicePublic_URL_ATS_internal);
			} else {
				return context.getString(R.string.WS_AppStoreServicePublic_URL_ATS);
			}
		}
		else {
			if (testingMode || INTERNAL) {
				return context.getString(R.string.WS_AppStoreServicePublic_URL_HKG_internal);
			} else {
				return context.getString(R.string.WS_AppStoreServicePublic_URL_HKG);
			}
		}
	}

	protected static final String getASMAppStoreServicePublicWSBaseUrl(Context context, boolean testingMode) {
		// Same site and testing selection over a second set of base URLs, used by the "New"
		// service getters and the native auth and feedback URLs.
		if (LocationUtils.getSite(context).equals("ATS")) {
			if (testingMode || INTERNAL) {
				return context.getString(R.string.WS_AppStoreServicePublicWS_URL_ATS_internal);
			} else {
				return context.getString(R.string.WS_AppStoreServicePublicWS_URL_ATS);
			}
		}
		else {
			if (testingMode || INTERNAL) {
				return context.getString(R.string.WS_AppStoreServicePublicWS_URL_HKG_internal);
			} else {
				return context.getString(R.string.WS_AppStoreServicePublicWS_URL_HKG);
			}
		}
	}

	protected static final String getASMAppStoreBaseUrl(Context context, boolean testingMode) {
		// Same selection again for the app store address, which is returned without any service
		// path appended.
		if (LocationUtils.getSite(context).equals("ATS")) {
			if (testingMode || INTERNAL) {
				return context.getString(R.string.AppStore_ATS_URL_internal);
			} else {
				return context.getString(R.string.AppStore_ATS_URL);
			}
		}
		else {
			if (testingMode || INTERNAL) {
				return context.getString(R.string.AppStore_HKG_URL_internal);
			} else {
				return context.getString(R.string.AppStore_HKG_URL);
			}
		}
	}

	protected static final String getASMDeviceServiceUrl(Context context, boolean testingMode) {
		// The base and the path resource are concatenated with nothing added between them, so any
		// separator must come from the resource strings themselves.
		return getASMAppStoreServicePublicBaseUrl(context, testingMode) + context.getString(R.string.WS_ASMDeviceService);
	}

	protected static final String getNewASMDeviceServiceUrl(Context context, boolean testingMode) {
		return getASMAppStoreServicePublicWSBaseUrl(context, testingMode) + context.getString(R.string.WS_ASMDeviceService);
	}

	protected static final String getASMAppServiceUrl(Context context, boolean testingMode) {
		return getASMAppStoreServicePublicBaseUrl(context, testingMode) + context.getString(R.string.WS_ASMAppService);
	}

	protected static final String getNewASMAppServiceUrl(Context context, boolean testingMode) {
		return getASMAppStoreServicePublicWSBaseUrl(context, testingMode) + context.getString(R.string.WS_ASMAppService);
	}

	protected static final String getNativeNewAuthUrl(Context context, boolean testingMode) {
		return getASMAppStoreServicePublicWSBaseUrl(context, testingMode) + context.getString(R.string.WS_NativeNewAuth);
	}

	@Deprecated
	protected static final String getFeedbackUrl(Context context, boolean testingMode) {
		return getASMAppStoreServicePublicWSBaseUrl(context, testingMode) + context.getString(R.string.WS_Feedback);
	}

	/**
	 *	Screen Size
	 */

	protected static final boolean isTablet(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Dividing pixels by density gives dp; e.g. 1080 by 1920 pixels at density 3.0 is 360 by
		// 640 dp.
		float screenWidthDp = metrics.widthPixels / metrics.density;
		float screenHeightDp = metrics.heightPixels / metrics.density; 
		// the smaller of the two screen dimensions decides
		float smallestScreenDimensionDp = screenHeightDp < screenWidthDp ? screenHeightDp : screenWidthDp;

		// The test is strictly greater than 600 dp: a smaller side of 360 is not a tablet, 1600 by
		// 2560 pixels at density 2.0 gives 800 and is, and exactly 600 is not.
		return smallestScreenDimensionDp > 600;
	}

	private Utils() {}
}
