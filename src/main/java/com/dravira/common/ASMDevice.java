/*
 * Keeps one shared record of this device's identity and its standing with a SOAP device service,
 * and builds the query strings sent with it. The device id is read once from a file named "di" in
 * an "ASMobile" folder on external storage and then cached, while the id type falls back to IMEI.
 * The service calls ValidateDevice, unregisterDevice, getNonce and getEmployeeInfoByDevice update
 * the status, badge and employeeInfo fields of the single instance. Status starts at INITIALIZED,
 * so the first getStatus call runs validation, and invalidate puts it back so the next call runs
 * it again.
 */
package com.dravira.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public final class ASMDevice {

	/**
	 * INITIALIZED means no validation has run since creation or the last invalidate. NEW_DEVICE
	 * and UNKNOWN are set locally by validateDevice, and the other values come from the service's
	 * status text.
	 */
	public enum Status {
		UNKNOWN, INITIALIZED, NEW_DEVICE, REGISTERED, ACTIVATED, DEACTIVATED;

		/**
		 * Matches exactly and is case-sensitive, so "registered" or any other text gives UNKNOWN.
		 * A null text throws NullPointerException.
		 */
		public final static Status parse(String text) {
			if (text.equals("Registered"))
				return Status.REGISTERED;
			else if (text.equals("Activated"))
				return Status.ACTIVATED;
			else if (text.equals("Deactivated"))
				return Status.DEACTIVATED;
			else
				return Status.UNKNOWN;
		}
	}

	/**
	 * Passed as the second argument to Utils.getNewASMDeviceServiceUrl in every service call in
	 * this class.
	 */
	private final static boolean INTERNAL = false;
	
	public final static String TYPE_IMEI = "IMEI";
	public final static String TYPE_MAC = "MAC";

	/**
	 * Created eagerly and the constructor is private, so getInstance is the only way to reach this
	 * state.
	 */
	private final static ASMDevice instance = new ASMDevice();

	/**
	 * Its bytes are the HMAC-SHA1 key used by computeHmac.
	 */
	private final static String KEY = "1234567890abcdef";

	private Status status;
	/**
	 * deviceId is cached after the first file read, session after the first successful ASMobile
	 * lookup, and badge after a successful validateDevice.
	 */
	private String deviceId, idType, session, badge;
	private EmployeeInfo employeeInfo;

	/**
	 * Starting at INITIALIZED makes hasValidated false, so the first getStatus call triggers a
	 * network validation.
	 */
	private ASMDevice() {
		status = Status.INITIALIZED;
	}

	/**
	 * Values are appended as they are, without URL encoding. For example, id "abc" with the
	 * default type gives "DeviceID=abc&IDType=IMEI".
	 */
	public final String getDeviceParam(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("DeviceID=").append(getDeviceId(context));
		sb.append("&IDType=").append(getIdType(context));
		return sb.toString();
	}

	public final String getDeviceParamWithHmac(Context context) {
		/* example:
		 *  DeviceID=xxxxxxxxxxxxxxx&IDType=[IMEI|MAC]&nonce=xxxxxx&tag=yyyyy
		 */
		StringBuilder sb = new StringBuilder();
		// The tag is computed over everything before "&tag", nonce included, so the receiver must
		// rebuild exactly this prefix to check it.
		sb.append(getDeviceParam(context));
		// Each call makes a fresh network request for the nonce. If that request fails the nonce
		// is "", yet "&nonce=" is still appended and signed.
		String nonce = getNonce(context);
		sb.append("&nonce=").append(nonce);
		// computeHmac will return URLEncoded string
		String hmac = computeHmac(context, sb.toString());
		sb.append("&tag=").append(hmac);
		return sb.toString();
	}
	
	/**
	 * Uses the default display's size in pixels, so a 1080x1920 screen gives
	 * "Source=asmobile&Width=1080&Height=1920". No device id is included.
	 */
	public final String getWebLoginQueryString(Context context) {
		StringBuilder sb = new StringBuilder();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		sb.append("Source=asmobile");
		sb.append("&Width=").append(width);
		sb.append("&Height=").append(height);

		return sb.toString();
	}
	
	/**
	 * Adds the fixed OS value and Build.MODEL to the device fields, and the model is not
	 * URL-encoded.
	 */
	final String getRegisterParam(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("DeviceID=").append(getDeviceId(context));
		sb.append("&IDType=").append(getIdType(context));
		sb.append("&OS=Android").append("&DeviceName=").append(
				Build.MODEL);
		return sb.toString();
	}

	/**
	 * Signs the platform-default-charset bytes of data with HMAC-SHA1, encodes the digest as
	 * Base64, and then URL-encodes it so that '+', '/' and '=' become percent escapes. If the Mac
	 * step throws, the error is only printed.
	 */
	private final String computeHmac(Context context, String data) {
		SecretKeySpec sk = new SecretKeySpec(KEY.getBytes(),
				"HMACSHA1");
		String base64 = null;
		try {
			Mac mac = Mac.getInstance(sk.getAlgorithm());
			mac.init(sk);
			byte[] result = mac.doFinal(data.getBytes());
			base64 = Base64.encode(result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the default charset name is not accepted by URLEncoder, the Base64 text is returned
		// unencoded.
		String retval = base64;
		try {
			retval = URLEncoder.encode(base64, Charset.defaultCharset()
					.displayName());
		} catch (UnsupportedEncodingException e1) {
		}
		return retval;
	}

	/**
	 * Reads only fields and makes no network call, so a session loaded earlier through getSession
	 * is needed. NEW_DEVICE, REGISTERED, ACTIVATED and DEACTIVATED all pass once a session other
	 * than "-1" is cached.
	 */
	public final boolean isValidated() {
		if (status == Status.INITIALIZED || status == Status.UNKNOWN
				|| session == null || session.equals("-1"))
			return false;
		else
			return true;
	}

	/**
	 * True once any validation attempt has set status, even when it set UNKNOWN or NEW_DEVICE.
	 */
	public final boolean hasValidated() {
		return !(status == Status.INITIALIZED);
	}

	/**
	 * Clears the status, session and employee info but keeps deviceId and badge, then stores "-1"
	 * through ASMobile.setSecureCode.
	 */
	public final void invalidate(Context context) {
		status = Status.INITIALIZED;
		session = null;
		employeeInfo = null;
		ASMobile.setSecureCode(context, "-1");
	}

	public final static ASMDevice getInstance() {
		return instance;
	}
	
	/**
	 * A null or blank cached value triggers a re-read of the file's first line. A missing, empty
	 * or unreadable file gives "", so this never returns null.
	 */
	public final String getDeviceId(Context context) {
		if (deviceId == null || deviceId.trim().length() == 0) {
			deviceId = readfile("di", "ASMobile");
			if (deviceId == null || TextUtils.isEmpty(deviceId)) {
				deviceId = "";
			}
		}
		return deviceId;
	}
 
	/**
	 * Writes the file before caching the value. A write failure is only printed, so the cache can
	 * then differ from the file.
	 */
	public void setDeviceId(String DeviceId){
	    writefile("di",DeviceId);
	    deviceId = DeviceId;
	}
	
	/**
	 * Nothing in this class sets idType, so an empty value always becomes IMEI.
	 */
	public final String getIdType(Context context) {
		if (idType == null || idType.trim().length() == 0) {
			idType = TYPE_IMEI;
		}
		return idType;
	}

	/**
	 * Only the first call after creation or invalidate goes to the network, and later calls return
	 * the cached status.
	 */
	public final Status getStatus(Context context) {
		if (!hasValidated())
			validateDevice(context);
		return status;
	}

	/**
	 * Asks ASMobile again on every call while the cached session is null or "-1".
	 */
	public final String getSession(Context context) {
		if (session == null || session.equals("-1")) {
			session = ASMobile.getSession(context);
		}
		return session;
	}

	/**
	 * Fetches only when validated and nothing is cached yet. getEmployeeInfoByDevice fills the
	 * field as a side effect, so its return value is ignored.
	 */
	public final EmployeeInfo getEmployeeInfo(Context context) {
		if (isValidated()) {
			if (employeeInfo == null) {
				getEmployeeInfoByDevice(context);
			}
		}
		return employeeInfo;
	}

	public final String getBadge() {
		return badge;
	}

	private final void setStatus(String text) {
		status = Status.parse(text);
	}

	/**
	 * Sends DeviceID and IDType. When the service returns a result, status is parsed from its
	 * "status" text and the badge is stored. When it returns nothing, status becomes NEW_DEVICE,
	 * and any exception, including a missing property, sets UNKNOWN.
	 */
	public final void validateDevice(Context context) {
		try {
			String URL = (Utils.getNewASMDeviceServiceUrl(context, INTERNAL));
			String NAMESPACE = context
					.getString(R.string.WS_ASMDeviceService_NS);
			String METHOD_NAME = context
					.getString(R.string.WS_ASMDeviceService_Method_ValidateDevice);

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			request.addProperty("DeviceID", getDeviceId(context));
			request.addProperty("IDType", getIdType(context));

			// The SOAP action is always the namespace, then "/", then the method name, and every
			// service call in this class follows that pattern.
			SoapObject result = (SoapObject) Utils.callASMSoapWebService(context, URL,
					NAMESPACE, METHOD_NAME, request, NAMESPACE + "/"
							+ METHOD_NAME).getResponse();

			if (result != null) {
				String response = result.getPropertyAsString("status").trim();
				if (response != null) {
					setStatus(response);
					badge = result.getPropertyAsString("employeeBadge").trim();
					return;
				}
			}
		} catch (Exception e) {
			Log.e("ValidateDevice", e.toString());
			status = Status.UNKNOWN;
			return;
		}

		// Reached when the service returns no result object.
		status = Status.NEW_DEVICE;
	}

	/**
	 * Sends the session, device id and type. Boolean.valueOf treats only "true", in any letter
	 * case, as success. False comes back for any other text, for a null result or after an
	 * exception.
	 */
	public final boolean unregisterDevice(Context context) {
		try {
			String URL = (Utils.getNewASMDeviceServiceUrl(context, INTERNAL));
			String NAMESPACE = context
					.getString(R.string.WS_ASMDeviceService_NS);
			String METHOD_NAME = context
					.getString(R.string.WS_ASMDeviceService_Method_unregisterDevice);

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			request.addProperty("session", getInstance().getSession(context));
			request.addProperty("DeviceID", getDeviceId(context));
			request.addProperty("IDType", getIdType(context));

			SoapPrimitive result = (SoapPrimitive) Utils.callASMSoapWebService(context, URL,
					NAMESPACE, METHOD_NAME, request, NAMESPACE + "/"
							+ METHOD_NAME).getResponse();

			if (result != null) {
				boolean response = Boolean.valueOf(result.toString());
				if (response) {
					invalidate(context);
					// Must come after invalidate, which sets INITIALIZED. Setting NEW_DEVICE here
					// makes hasValidated true, so getStatus will not validate again right away.
					status = Status.NEW_DEVICE;
					return true;
				} else
					return false;
			}
		} catch (Exception e) {
			Log.e("unregisterDevice", e.toString());
		}
		return false;

	}

	/**
	 * Returns the service's primitive text, or "" when the result is null or the call fails.
	 */
	private final String getNonce(Context context) {
		try {
			String URL = (Utils.getNewASMDeviceServiceUrl(context, INTERNAL));
			String NAMESPACE = context
					.getString(R.string.WS_ASMDeviceService_NS);
			String METHOD_NAME = context
					.getString(R.string.WS_ASMDeviceService_Method_getNonce);

			// the nonce call takes no request body
			SoapObject request = null;

			SoapPrimitive result = (SoapPrimitive) Utils.callASMSoapWebService(context, URL,
					NAMESPACE, METHOD_NAME, request, NAMESPACE + "/"
							+ METHOD_NAME).getResponse();

			if (result != null) {
				return result.toString();
			}
		} catch (Exception e) {
			Log.e("getNonce", e.toString());
		}
		return "";
	}

	/**
	 * The result is delivered through the employeeInfo field. A failure anywhere, such as a
	 * missing property or a non-numeric EmployeeStatus, is logged and leaves the field unchanged.
	 */
	private final EmployeeInfo getEmployeeInfoByDevice(Context context) {
		try {
			String URL = (Utils.getNewASMDeviceServiceUrl(context, INTERNAL));
			String NAMESPACE = context
					.getString(R.string.WS_ASMDeviceService_NS);
			String METHOD_NAME = context
					.getString(R.string.WS_ASMDeviceService_Method_getEmployeeInfoByDevice);

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			request.addProperty("session", getInstance().getSession(context));
			request.addProperty("DeviceID", getDeviceId(context));
			request.addProperty("IDType", getIdType(context));

			SoapObject result = (SoapObject) Utils.callASMSoapWebService(context, URL,
					NAMESPACE, METHOD_NAME, request, NAMESPACE + "/"
							+ METHOD_NAME).getResponse();

			// The presence of EmployeeName decides whether the response is used at all.
			if (result != null && result.getPropertyAsString("EmployeeName") != null) {
				String name, domainAcc, employeeBadge, dept, company, site, email, position, employeeClass, joinDate, status;
				name = result.getPropertyAsString("EmployeeName").trim();
				domainAcc = result.getPropertyAsString("DomainAcc").trim();
				employeeBadge = result.getPropertyAsString("EmployeeBadge")
						.trim();
				dept = result.getPropertyAsString("DeptName").trim();
				company = result.getPropertyAsString("CompCode").trim();
				site = result.getPropertyAsString("Site").trim();
				email = result.getPropertyAsString("Email").trim();
				position = result.getPropertyAsString("Position").trim();
				employeeClass = result.getPropertyAsString("EmployeeClass")
						.trim();
				joinDate = result.getPropertyAsString("JoinDate").trim();
				status = result.getPropertyAsString("EmployeeStatus").trim();

				// The local status shadows the field. Here it is parsed as an int, and joinDate is
				// converted by DateTimeUtils.toCalendar.
				employeeInfo = new EmployeeInfo(name, domainAcc, employeeBadge,
						dept, company, site, email, position, employeeClass,
						DateTimeUtils.toCalendar(joinDate),
						Integer.parseInt(status));
			}
		} catch (Exception e) {
			Log.e("getEmployeeInfoByDevice", e.toString());
		}

		return null;
	}

	/**
	 * Creates the folder when it is absent. Returns the first line, null for an empty file
	 * (readLine reports end of stream), or "" when the file is missing or reading fails.
	 */
	public String readfile(String filename,String sub)
	{
		FileReader fReader = null;
		try {
			File sdCard = Environment.getExternalStorageDirectory() ;
			File subDir = new File(sdCard,sub) ;
			if (!subDir.exists())
			{
				subDir.mkdir() ;
			}
			File fileSave = new File(subDir, filename);
			if (!fileSave.exists()) return "" ;
			fReader = new FileReader(fileSave);// 实例化FileReader对象
			BufferedReader bReader = new BufferedReader(fReader);// 实例化BufferedReader对象
			String str = bReader.readLine(); // 读一行
			fReader.close(); // 关闭文件
			return str;
		} catch (Exception e) {
			e.toString();
		}finally{
			try {
				if(fReader != null){
					fReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Always writes under "ASMobile". Because FileWriter opens without append mode, append only
	 * writes into a freshly truncated file and replaces the old content.
	 */
	private void writefile(String filename,String content)
	{
		try {
			File sdCard = Environment.getExternalStorageDirectory() ;
			File subDir = new File(sdCard,"ASMobile") ;
			if (!subDir.exists())
			{
				subDir.mkdir() ;
			}
			File fileSave = new File(subDir, filename);
			if (!fileSave.exists()) fileSave.createNewFile() ;
			FileWriter fwriter = new FileWriter(fileSave);
			try {
				fwriter.append(content);
				fwriter.flush();
			} finally {
				fwriter.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
