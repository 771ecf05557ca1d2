/*
 * Runs the SOAP and multipart transports against a real HTTP server on the loopback interface.
 * setUp starts the server on a free port, and its handler stores each request's headers and body
 * in volatile fields. It then replies with the current answer bytes and status, gzipping them when
 * gzip is set. Each test sets the answer first, makes a call, then checks the decoded result and,
 * through sent(), the XML that actually went out. The handler reads answer on every request, so it
 * must hold bytes before any call reaches the server.
 */
package com.dravira.common;

import static org.junit.Assert.*;

import android.app.Application;

import com.dravira.stubs.AndroidHost;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/** The SOAP transport: what Utils, ASMHttpTransportSE and ASMHttpMultipart send to a localhost server and read back. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /**
     * Namespace of the Echo request and response elements; SOAPAction values are built from it
     * too.
     */
    private static final String NS = "http://services.local/Test";
    /**
     * Namespace of the xsi:nil attribute, both in the canned answers and in the sent request.
     */
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private Application app;
    private HttpServer server;
    private String url;
    /**
     * These fields are written on the server's handler thread and read on the test thread after
     * the call returns, hence volatile.
     */
    private volatile Headers headers;
    private volatile String body;
    /**
     * Stays 200 until a test switches to 500 to return a Fault.
     */
    private volatile int status = 200;
    private volatile byte[] answer;
    private volatile boolean gzip;

    @Before
    public void setUp() throws IOException {
        AndroidHost.start();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so requests to /Test.asmx land here.
        server.createContext("/", exchange -> {
            headers = exchange.getRequestHeaders();
            // The whole request body is read before replying, so body is complete by the time the
            // client sees the answer.
            body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // A local copy is taken so gzipping replaces only what is sent, not the stored answer.
            byte[] out = answer;
            if (gzip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                // Closing the gzip stream writes its trailer, which must happen before
                // toByteArray.
                try (OutputStream z = new GZIPOutputStream(zipped)) {
                    z.write(out);
                }
                out = zipped.toByteArray();
                // Response headers must be set before sendResponseHeaders, or they are not sent.
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // A fixed length of out.length is declared, which after gzipping is the compressed
            // size.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The URL uses the port the server actually got.
        url = "http://localhost:" + server.getAddress().getPort() + "/Test.asmx";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The next answer: EchoResponse holding this Result element, or a Fault. */
    private void answer(String result, boolean fault) {
        // A Fault carries result as its faultstring with code soap:Server; otherwise result is
        // wrapped in EchoResponse in the NS namespace.
        String content = fault ? "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + result + "</faultstring></soap:Fault>"
                : "<EchoResponse xmlns=\"" + NS + "\">" + result + "</EchoResponse>";
        // Wrapped in a SOAP 1.1 envelope that declares the xsi prefix, so results can use xsi:nil.
        answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"" + XSI
                + "\"><soap:Body>" + content + "</soap:Body></soap:Envelope>").getBytes();
    }

    /**
     * Calls method Echo in NS with SOAPAction NS + "/Echo" and returns the envelope's decoded
     * response.
     */
    private Object call(String url, SoapObject request) throws Exception {
        return Utils.callASMSoapWebService(app, url, NS, "Echo", request, NS + "/Echo").getResponse();
    }

    /**
     * Parses the captured request namespace-aware and returns the first element with this local
     * name in any namespace, or null when there is none.
     */
    private Element sent(String name) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("UTF-8")))
                .getElementsByTagNameNS("*", name).item(0);
    }

    @Test
    public void requestReachesServerAndEveryAnswerShapeComesBack() throws Exception {
        // "a&b" checks that the ampersand is escaped and read back, and the null property checks
        // it is sent as xsi:nil.
        SoapObject request = new SoapObject(NS, "Echo").addProperty("text", "a&b").addProperty("none", null);
        answer("<EchoResult><Name>x</Name><Empty/><Nil xsi:nil=\"true\"/></EchoResult>", false);
        SoapObject object = (SoapObject) call(url, request);
        assertEquals("x", object.getPropertyAsString("Name"));
        // An empty element comes back as a value whose string DbUtils.convertAnyTypeValue turns
        // into null.
        assertNull(DbUtils.convertAnyTypeValue(object.getPropertyAsString("Empty")));
        assertNull(object.getProperty("Nil"));
        // getPropertySafelyAsString gives an empty string for both a nil element and a name that
        // is absent.
        assertEquals("", object.getPropertySafelyAsString("Nil") + object.getPropertySafelyAsString("Missing"));

        assertEquals(NS + "/Echo", headers.getFirst("SOAPAction"));
        // Utils adds a Basic Authorization header with fixed credentials, Base64-encoded as
        // user:password.
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("wsuser:wspassword".getBytes()),
                headers.getFirst("Authorization"));
        assertEquals(NS, sent("Echo").getNamespaceURI());
        assertEquals("a&b", sent("text").getTextContent());
        assertEquals("true", sent("none").getAttributeNS(XSI, "nil"));

        answer("<EchoResult>hello</EchoResult>", false);
        assertEquals("hello", call(url, request).toString());
        answer("<EchoResult/>", false);
        // An empty result element comes back as the placeholder string "anyType{}".
        assertEquals("anyType{}", call(url, request).toString());
        assertNull(DbUtils.convertAnyTypeValue(call(url, request).toString()));
        answer("<EchoResult xsi:nil=\"true\"/>", false);
        // A result marked xsi:nil decodes to null.
        assertNull(call(url, request));
        // The Fault is served with status 500, and the call must raise an IOException whose
        // message includes the faultstring.
        status = 500;
        answer("boom", true);
        try {
            call(url, request);
            fail("a SOAP Fault must raise an exception");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("boom"));
        }
    }

    @Test
    public void newAuthenticationHeaderAndClosedPort() throws Exception {
        // The device id and secure code set here feed the digest checked below.
        ASMDevice.getInstance().setDeviceId("DEV-T1");
        ASMobile.setSecureCode(app, "CODE-1");
        answer("<EchoResult>session-1</EchoResult>", false);
        assertEquals("session-1", Utils.callASMSoapWebServiceWithNewAuthentication(app, url, NS, "Echo", null,
                NS + "Echo", "nonce-1", "eCalendar").getResponse().toString());
        // The authenticating variant puts an Authentication2 element inside the SOAP Header.
        assertEquals("Header", sent("Authentication2").getParentNode().getLocalName());
        assertEquals("DEV-T1", sent("deviceid").getTextContent());
        // auth is the HMAC-SHA1 of "deviceid|IMEI|nonce", keyed with the secure code.
        assertEquals(CryptoUtils.hmacSha1Digest("DEV-T1|IMEI|nonce-1", "CODE-1"), sent("auth").getTextContent());
        assertEquals("eCalendar", sent("appid").getTextContent());

        // Nothing listens on port 1: both calls raise the IOException they declare
        String closed = "http://localhost:1/Test.asmx";
        try {
            Utils.callASMSoapWebServiceWithNewAuthentication(app, closed, NS, "Echo", null, NS + "Echo", "nonce-1", "eCalendar");
            fail("no server must raise an IOException");
        } catch (IOException expected) {
        }
        try {
            call(closed, new SoapObject(NS, "Echo"));
            fail("no server must raise an IOException");
        } catch (IOException expected) {
        }
    }

    @Test
    public void transportSEReadsGzippedAnswers() throws Exception {
        // The handler now gzips the answer and sets Content-Encoding: gzip, which the transport
        // must undo.
        gzip = true;
        answer("<EchoResult>zipped</EchoResult>", false);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(new SoapObject(NS, "Echo").addProperty("text", "hi"));
        // The envelope is built by hand and passed straight to the transport, bypassing Utils.
        new ASMHttpTransportSE(url).call(NS + "/Echo", envelope, null);
        assertEquals("zipped", envelope.getResponse().toString());
        assertEquals(NS + "/Echo", headers.getFirst("SOAPAction"));
        assertEquals("hi", sent("text").getTextContent());
    }

    @Test
    public void multipartPostsItsPartsAndReadsTheAnswer() throws Exception {
        // "XyZ" is the boundary that appears in the Content-Type header and between the parts.
        ASMHttpMultipart.Builder builder = new ASMHttpMultipart.Builder("XyZ");
        builder.addText("name", "Alice");
        builder.addFile("photo", "p.jpg", "JPEG".getBytes());
        // finish is called after the last part and before build.
        builder.finish();
        // A plain byte answer, not a SOAP envelope, since the multipart response is read as text.
        answer = "ok".getBytes();
        ASMHttpMultipart multipart = builder.build(app, url);
        multipart.writeMessage();
        // The server sent "ok" and the response is read back as "ok\n", with a line ending after
        // the line.
        assertEquals("ok\n", multipart.getResponse());
        assertEquals("multipart/form-data; boundary=XyZ", headers.getFirst("Content-Type"));
        // Lines end in CRLF, as multipart bodies must
        assertEquals("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAlice\r\n--XyZ\r\nContent-Type: application/octet-stream"
                + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.jpg\"\r\n\r\nJPEG\r\n--XyZ--\r\n", body);
    }
}
