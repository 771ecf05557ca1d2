/*
 * Robolectric tests of the app-store, feedback, device, session and secure-code calls, run against
 * a local service whose data and log of request names the tests read and change. setUp starts the
 * service, resets the device singleton and re-inits ASMApp. It then clears the request log, so
 * each test sees only its own calls. tearDown puts back the update record that tests alter or
 * remove.
 */
package com.dravira.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dravira.stubs.AndroidHost;
import com.dravira.stubs.ServiceStandIn;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 17 and 18: the app-store calls of ASMApp and the device calls of ASMDevice / ASMobile, against the services on localhost. */
@RunWith(RobolectricTestRunner.class)
public class ASMServicesTest {

    private ServiceStandIn server;
    private Application app;
    private ASMDevice device;
    private JSONObject update;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.start();
        app = RuntimeEnvironment.getApplication();
        // A deep copy through JSON text, because the tests change or remove the live "update"
        // entry.
        update = new JSONObject(server.data.getJSONObject("update").toString());
        device = ASMDevice.getInstance();
        device.setDeviceId("DEV-T1");
        device.invalidate(app);
        ASMApp.init(app);
        server.requests.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.data.put("update", update);
    }

    private Map<String, String> lastFeedback() {
        // The newest feedback record; it throws IndexOutOfBoundsException when nothing was sent.
        return server.feedback.get(server.feedback.size() - 1);
    }

    @Test
    public void appServiceCallsReturnTheServiceAnswers() throws Exception {
        // init reads the ASMApp.AppId meta-data and the app's version
        assertEquals("eCalendar", ASMApp.getAppId());
        assertEquals("3.2.0", ASMApp.getVersion());
        assertFalse(ASMApp.checkUpdate(app));
        // Once the service reports a newer version, checkUpdate turns true and the other version
        // calls return that version's details.
        server.setNewestVersion("3.10.0");
        assertTrue(ASMApp.checkUpdate(app));
        assertEquals("3.10.0", ASMApp.checkCurrentVersion(app));
        assertEquals(ServiceStandIn.URL + "download/ecalendar-3.10.0.apk", ASMApp.getUpdateUrl(app));
        SoapObject details = ASMApp.versionUpdateDetails(app);
        assertEquals("3.10.0", details.getPropertyAsString(ASMApp.PROPERTY_VUD_VERSION));
        assertEquals("Bug fixes and improvements.", details.getPropertyAsString(ASMApp.PROPERTY_VUD_DETAILS));
        assertTrue(ASMApp.appLoginLog(app));
        assertTrue(server.requests.containsAll(Arrays.asList("checkUpdate", "checkCurrentVersion", "getUpdateURL",
                "VersionUpdateDetails", "appLoginLog")));
        // sendFeedback returns 0 when the service accepts the feedback, and the stored record
        // holds the message with the app and device ids attached.
        assertEquals(0, ASMApp.sendFeedback(app, "Nice app"));
        assertEquals("Nice app", lastFeedback().get("Message"));
        assertEquals("eCalendar", lastFeedback().get("AppID"));
        assertEquals("DEV-T1", lastFeedback().get("DeviceID"));

        server.data.remove("update"); // every version call then answers with a SOAP Fault
        assertFalse(ASMApp.checkUpdate(app));
        assertNull(ASMApp.checkCurrentVersion(app));
        assertNull(ASMApp.getUpdateUrl(app));
        assertNull(ASMApp.versionUpdateDetails(app));
    }

    @Test
    public void errorReportTaskSendsTheReportOrSaysOffline() throws Exception {
        // get waits at most five seconds for the task's result, so a hung call fails the test
        // instead of blocking it.
        assertEquals(0, (int) new ASMApp.SendErrorReportTask(app).execute("It crashed").get(5, TimeUnit.SECONDS));
        String message = lastFeedback().get("Message");
        assertTrue(message, message.startsWith("Feedback:\nIt crashed\n"));
        assertTrue(message, message.contains("Application: eCalendar v3.2.0\n"));

        int sent = server.feedback.size();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no Wi-Fi and no mobile network info, the task answers 990 and the feedback count
        // stays unchanged.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(990, (int) new ASMApp.SendErrorReportTask(app).execute("Offline").get(5, TimeUnit.SECONDS));
        assertEquals(sent, server.feedback.size());
    }

    @Test
    public void deviceCallsSessionValidationEmployeeAndUnregister() throws Exception {
        String param = device.getDeviceParamWithHmac(app);
        // The signed part is everything before "&tag="; the tag after it is the URL-encoded Base64
        // HMAC-SHA1 of that part.
        int tag = param.indexOf("&tag=");
        String signed = param.substring(0, tag);
        // getDeviceId keeps the first id it read in this JVM, so it need not be this test's DEV-T1
        assertTrue(param, signed.matches("DeviceID=" + device.getDeviceId(app) + "&IDType=IMEI&nonce=.+"));
        assertEquals(CryptoUtils.hmacSha1Digest(signed.getBytes(), "1234567890abcdef".getBytes()),
                URLDecoder.decode(param.substring(tag + 5), "UTF-8"));

        String session = device.getSession(app);
        assertTrue(server.sessions.contains(session));
        // A second getSession returns the cached session, so the log holds exactly one getsession
        // request.
        assertEquals(session, device.getSession(app));
        assertEquals(1, Collections.frequency(server.requests, "getsession"));
        assertTrue(ASMobile.checkSession(app, session));
        // A session the service never issued is rejected.
        assertFalse(ASMobile.checkSession(app, "expired"));
        assertEquals(ASMDevice.Status.ACTIVATED, device.getStatus(app));
        assertEquals("E1001", device.getBadge());
        assertTrue(device.isValidated());
        assertNotNull(device.getEmployeeInfo(app));
        assertTrue(server.requests.containsAll(Arrays.asList("getNonce", "checksession", "ValidateDevice",
                "getEmployeeInfoByDevice")));

        // Unregistering returns the device to NEW_DEVICE and leaves getSecureCode answering "-1",
        // the same answer as when no code is stored.
        ASMobile.setSecureCode(app, "CODE-1");
        assertTrue(device.unregisterDevice(app));
        assertEquals(ASMDevice.Status.NEW_DEVICE, device.getStatus(app));
        assertFalse(device.isValidated());
        assertEquals("-1", ASMobile.getSecureCode(app));
    }

    @Test
    public void secureCodeIsStoredEncryptedAndReadBack() throws Exception {
        File store = new File(ASMobile.getExternalDataDirectory(), ".myasmpt");
        // Deleting the store first makes the absent-code answer "-1" observable.
        store.delete();
        assertEquals("-1", ASMobile.getSecureCode(app));
        ASMobile.setSecureCode(app, "S3CRET-42");
        assertEquals("S3CRET-42", ASMobile.getSecureCode(app));
        String stored = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
        // The file must not hold the code as plain text. Decoding it from Base64 and decrypting it
        // with the class's key and IV must give the code back.
        assertFalse(stored.contains("S3CRET-42"));
        byte[] key = Base64.decode(ASMobile.CRYPTO_KEY);
        assertEquals("S3CRET-42", new String(CryptoUtils.aesDecrypt(Base64.decode(stored), key, Base64.decode(ASMobile.CRYPTO_IV))));

        // With a null IV, encryption and decryption still round-trip.
        assertArrayEquals("ECB".getBytes(), CryptoUtils.aesDecrypt(CryptoUtils.aesEncrypt("ECB".getBytes(), key, null), key, null));
        // A 10-byte key is not an AES key length (16, 24 or 32 bytes), and aesEncrypt answers null
        // rather than throwing.
        assertNull(CryptoUtils.aesEncrypt("x".getBytes(), new byte[10], null));
        // the well-known HMAC-SHA1 of this text with key "key", Base64-encoded
        assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=", CryptoUtils.hmacSha1Digest("The quick brown fox jumps over the lazy dog", "key"));
    }
}
