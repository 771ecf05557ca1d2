/*
 * Stand-in for the company's web services: the calendar service (appointments, holiday
 * calendars, systems, alerts, feedback) and the app-store, device, sign-in and feedback
 * services. One SOAP 1.1 server on http://localhost:18080/ for every path, run inside the
 * Robolectric test JVM; its data is services.json beside this file. Under /download/ it
 * returns a small body standing for the update's installation file that getUpdateURL names.
 */
package com.dravira.stubs;

import com.dravira.common.CryptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ServiceStandIn {
    public static final int PORT = 18080;
    public static final String URL = "http://localhost:" + PORT + "/";

    private static final byte[] KEY = Base64.getDecoder().decode("yO7rD5vydLEZ7CtruAsZGJnxr3L46v0Syl6Hv95G4kU=");
    private static final byte[] IV = Base64.getDecoder().decode("teSok9HsrBUhT+m7vIieag==");
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    // Each Robolectric sandbox loads its own copy of this class; the copy holding the port is kept here
    private static final String RUNNING_KEY = ServiceStandIn.class.getName();
    private static ServiceStandIn running;

    /** services.json as loaded; tests may change it. */
    public final JSONObject data;
    /** Method names of the calls received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Parameters of each AlertWebApp call; "Badge" holds the badges joined by ",". */
    public final List<Map<String, String>> alerts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Parameters of each PostByMoblie (calendar service) and PostByMobile (WS_Feedback) call. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Session ids handed out by getsession; the calendar service accepts only these. */
    public final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

    private final HttpServer server;
    private final ExecutorService executor;

    /** Starts the stand-in once (per class loader) and returns the running one. */
    public static synchronized ServiceStandIn start() {
        if (running == null) {
            Object other = System.getProperties().get(RUNNING_KEY);
            if (other instanceof Runnable) ((Runnable) other).run();
            try {
                running = new ServiceStandIn();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot start the service stand-in", e);
            }
            System.getProperties().put(RUNNING_KEY, (Runnable) running::stop);
        }
        return running;
    }

    private ServiceStandIn() throws IOException, JSONException {
        try (InputStream in = ServiceStandIn.class.getResourceAsStream("services.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "ServiceStandIn");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.createContext("/download/", this::download);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        synchronized (ServiceStandIn.class) {
            server.stop(0);
            executor.shutdownNow();
            if (running == this) {
                running = null;
                System.getProperties().remove(RUNNING_KEY);
            }
        }
    }

    public void setNewestVersion(String version) throws JSONException {
        data.getJSONObject("update").put("version", version);
    }

    /** The installation file that getUpdateURL names: a small body standing for it. */
    private void download(HttpExchange exchange) throws IOException {
        byte[] apk = ("installation file " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, apk.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(apk);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element soapBody = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("*", "Body").item(0);
            Element call = firstElement(soapBody);
            // getNonce is the one call sent with an empty Body, its action either namespace + "/" + method or namespace + method
            String method = call != null ? call.getLocalName()
                    : action.endsWith("getNonce") ? "getNonce" : action.substring(action.lastIndexOf('/') + 1);
            String ns = call != null && call.getNamespaceURI() != null ? call.getNamespaceURI()
                    : action.substring(0, Math.max(0, action.length() - method.length()));
            Map<String, String> params = new LinkedHashMap<>();
            for (Element e = firstElement(call); e != null; e = nextElement(e)) params.put(e.getLocalName(), value(e));
            requests.add(method);
            String result;
            synchronized (this) {
                result = dispatch(method, params);
            }
            if (result == null) {
                status = 500;
                body = fault("soap:Client", "Unknown method " + method);
            } else {
                body = "<soap:Body><" + method + "Response xmlns=\"" + esc(ns) + "\"><" + method + "Result>" + result
                        + "</" + method + "Result></" + method + "Response></soap:Body>";
            }
        } catch (Exception e) {
            status = 500;
            body = fault("soap:Server", String.valueOf(e));
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"" + XSI + "\">" + body + "</soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The Result element's content (escaped text for a primitive), or null for an unknown method. */
    private String dispatch(String method, Map<String, String> p) throws Exception {
        switch (method) {
            // Calendar service
            case "SyncMyOutlookAppointmentAuth":
            case "SyncMyOutlookAppointments":
                return sync(p, method.endsWith("Auth"));
            case "GetHolidayListBySession": {
                if (!sessions.contains(p.get("session"))) return el("ErrorMessage", INVALID_SESSION);
                StringBuilder sb = new StringBuilder("<Holidays>");
                JSONArray holidays = data.getJSONArray("holidays");
                for (int i = 0; i < holidays.length(); i++) sb.append("<Holiday>").append(fields(holidays.getJSONObject(i))).append("</Holiday>");
                return sb.append("</Holidays>").toString();
            }
            case "GetHolidayEventsBySession": {
                if (!sessions.contains(p.get("session"))) return el("ErrorMessage", INVALID_SESSION);
                StringBuilder sb = new StringBuilder("<HolidayEvents>");
                JSONArray holidays = data.getJSONArray("holidays");
                for (int i = 0; i < holidays.length(); i++) {
                    JSONObject h = holidays.getJSONObject(i);
                    if (!h.getString("CompanyCode").equals(p.get("companyCode")) || !h.getString("Site").equals(p.get("site"))
                            || !h.getString("Language").equals(p.get("lang"))) continue;
                    JSONArray events = h.getJSONArray("events");
                    for (int j = 0; j < events.length(); j++) {
                        JSONObject e = events.getJSONObject(j);
                        sb.append("<HolidayEvent>").append(el("Title", e.getString("Title")))
                                .append(el("Date", DATE_TIME.format(day(e).atStartOfDay()))).append("</HolidayEvent>");
                    }
                }
                return sb.append("</HolidayEvents>").toString();
            }
            case "GetSystemDetailList": {
                if (!sessions.contains(p.get("session"))) return esc(new JSONObject().put("ErrorMessage", INVALID_SESSION).toString());
                JSONArray list = new JSONArray(), systems = data.getJSONArray("systems");
                for (int i = 0; i < systems.length(); i++) {
                    JSONObject s = systems.getJSONObject(i);
                    list.put(new JSONObject().put("SystemID", s.getString("SystemID")).put("SystemName", s.getString("SystemName"))
                            .put("LastUpdate", "/Date(" + s.getLong("LastUpdate") + ")/"));
                }
                return esc(new JSONObject().put("ErrorMessage", JSONObject.NULL).put("SystemLists", list).toString());
            }
            case "GetSystemEvent": {
                if (!sessions.contains(p.get("session"))) return esc(new JSONObject().put("ErrorMessage", INVALID_SESSION).toString());
                JSONArray list = new JSONArray(), systems = data.getJSONArray("systems");
                for (int i = 0; i < systems.length(); i++) {
                    JSONObject s = systems.getJSONObject(i);
                    if (!s.getString("SystemID").equals(p.get("systemID"))) continue;
                    JSONArray events = s.getJSONArray("events");
                    for (int j = 0; j < events.length(); j++) {
                        JSONObject e = events.getJSONObject(j);
                        list.put(new JSONObject().put("ID", e.getString("ID")).put("SystemName", s.getString("SystemName"))
                                .put("Title", e.getString("Title")).put("Detail", e.getString("Detail"))
                                .put("From", "/Date(" + millis(at(e, "start")) + ")/").put("To", "/Date(" + millis(at(e, "end")) + ")/"));
                    }
                }
                return esc(new JSONObject().put("ErrorMessage", JSONObject.NULL).put("Events", list).toString());
            }
            case "AlertWebApp":
                alerts.add(p);
                return "true";
            case "PostByMoblie": // calendar service, spelled as the app sends it
            case "PostByMobile": // WS_Feedback
                feedback.add(p);
                return "true";
            // Device service
            case "ValidateDevice":
                return el("status", data.getString("deviceStatus")) + el("employeeBadge", data.getJSONObject("employee").getString("EmployeeBadge"));
            case "unregisterDevice":
            case "appLoginLog":
                return "true";
            case "checksession":
                return String.valueOf(sessions.contains(p.get("sessionid")));
            case "getNonce":
                return UUID.randomUUID().toString();
            case "getEmployeeInfoByDevice":
                return fields(data.getJSONObject("employee"));
            case "VersionUpdateDetails":
                return fields(data.getJSONObject("update"));
            // App service
            case "checkCurrentVersion":
                return esc(newestVersion());
            case "checkUpdate":
                return String.valueOf(isNewer(newestVersion(), p.get("currentVersion")));
            case "getUpdateURL":
                return esc(URL + "download/ecalendar-" + newestVersion() + ".apk");
            // Sign-in service
            case "getsession": {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                return session;
            }
            default:
                return null;
        }
    }

    private static final String INVALID_SESSION = "003: The session is invalid or has expired.";

    /** SyncMyOutlookAppointmentAuth (sign-in: secure code and device id) and SyncMyOutlookAppointments. */
    private String sync(Map<String, String> p, boolean auth) throws JSONException {
        String deviceId = p.get("deviceId");
        String domain = String.valueOf(p.get("domain"));
        String error = null;
        JSONObject user = null;
        if (!auth && !sessions.contains(p.get("sessionid"))) error = INVALID_SESSION;
        else if (!auth && (deviceId == null || deviceId.isEmpty())) error = "001: The device is not registered.";
        else if (user(domain, null, null) == null) error = "002: The domain is not supported.";
        else if ((user = user(domain, String.valueOf(reveal(p.get("user_acc"))), reveal(p.get("pwd")))) == null)
            error = "The user name or password is incorrect.";
        if (error != null) return el("Result", "false") + el("ErrorMessage", error);
        if (auth) {
            if (deviceId == null || deviceId.isEmpty()) deviceId = "DEV-" + UUID.randomUUID();
            return el("Result", "true") + el("SecureCode", UUID.randomUUID().toString()) + el("DeviceID", deviceId);
        }

        long from = parse(p.get("startDate")), to = parse(p.get("endDate"));
        // The device's appointments (delta sync): ID -> LastModifiedTime, formatted yyyy-MM-dd'T'HH:mm:ss.SSSZ
        Map<String, Long> device = new HashMap<>();
        String json = p.get("jsonAppointments");
        if (json != null && !json.isEmpty()) {
            JSONArray known = new JSONObject(json).getJSONArray("Appointments");
            for (int i = 0; i < known.length(); i++) {
                JSONObject k = known.getJSONObject(i);
                device.put(k.getString("ID"), OffsetDateTime.parse(k.getString("LastModifiedTime"),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).toInstant().toEpochMilli());
            }
        }
        StringBuilder sb = new StringBuilder("<Result>true</Result><Appointments>");
        Set<String> ids = new HashSet<>();
        JSONArray list = user.getJSONArray("appointments");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            ids.add(a.getString("ID"));
            boolean allDay = a.optBoolean("allDay");
            LocalDateTime start = allDay ? day(a).atStartOfDay() : at(a, "start");
            LocalDateTime end = allDay ? day(a).plusDays(1).atStartOfDay() : at(a, "end");
            if (millis(start) >= to || millis(end) <= from) continue;
            Long known = device.get(a.getString("ID"));
            if (known == null) sb.append(appointment(a, "New", start, end));
            else if (known != parse(a.getString("LastModifiedTime"))) sb.append(appointment(a, "Update", start, end));
        }
        for (String id : device.keySet()) {
            if (!ids.contains(id)) sb.append("<Appointment>").append(el("ID", id)).append(el("ChangeType", "Cancel")).append("</Appointment>");
        }
        return sb.append("</Appointments>").toString();
    }

    /** The user of that domain, account and password; with a null account, the first user of that domain. */
    private JSONObject user(String domain, String account, String password) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("domain").equalsIgnoreCase(domain) && (account == null || u.getString("account").equalsIgnoreCase(account)
                    && u.getString("password").equals(password))) return u;
        }
        return null;
    }

    private static String appointment(JSONObject a, String change, LocalDateTime start, LocalDateTime end) throws JSONException {
        StringBuilder sb = new StringBuilder("<Appointment>").append(el("ID", a.getString("ID"))).append(el("ChangeType", change))
                .append(el("Organizer", a.optString("Organizer", null))).append(el("Subject", a.optString("Subject", null)))
                .append(el("Location", a.optString("Location", null))).append(el("StartTime", DATE_TIME.format(start)))
                .append(el("EndTime", DATE_TIME.format(end))).append(el("AllDayEvent", String.valueOf(a.optBoolean("allDay"))))
                .append(el("Details", a.optString("Details", ""))).append(el("LastModifiedTime", a.getString("LastModifiedTime")))
                .append(el("Reminder", String.valueOf(a.optInt("Reminder", -1))));
        for (String list : new String[] {"RequiredAttendees", "OptionalAttendees"}) {
            sb.append('<').append(list).append('>');
            JSONArray attendees = a.optJSONArray(list);
            for (int i = 0; attendees != null && i < attendees.length(); i++) {
                JSONObject t = attendees.getJSONObject(i);
                // The callers read Extension and Badge with getPropertyAsString: sent empty when unknown
                sb.append("<Attendee>").append(el("Name", t.getString("Name"))).append(el("Extension", t.optString("Extension", "")))
                        .append(el("RegistrationState", String.valueOf(t.optBoolean("RegistrationState"))))
                        .append(el("Badge", t.optString("Badge", ""))).append("</Attendee>");
            }
            sb.append("</").append(list).append('>');
        }
        return sb.append("</Appointment>").toString();
    }

    private String newestVersion() throws JSONException {
        return data.getJSONObject("update").getString("version");
    }

    /** Whether dotted version a is above b; a part that is not a number counts as 0. */
    private static boolean isNewer(String a, String b) {
        String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = part(x, i) - part(y, i);
            if (d != 0) return d > 0;
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        try {
            return Integer.parseInt(parts[i].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The text as the app sent it: decrypted when it is AES-encrypted and Base64-encoded, else as is. */
    private static String reveal(String text) {
        try {
            byte[] plain = CryptoUtils.aesDecrypt(Base64.getDecoder().decode(text), KEY, IV);
            if (plain != null) return new String(plain, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // not encrypted
        }
        return text;
    }

    /** The day of an entry: "dayOffset" days from today, or "date" (MM-dd) in this year. */
    private static LocalDate day(JSONObject o) throws JSONException {
        return o.has("dayOffset") ? LocalDate.now().plusDays(o.getInt("dayOffset"))
                : LocalDate.parse(LocalDate.now().getYear() + "-" + o.getString("date"));
    }

    private static LocalDateTime at(JSONObject o, String time) throws JSONException {
        return day(o).atTime(LocalTime.parse(o.getString(time)));
    }

    private static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** yyyy-MM-dd'T'HH:mm:ss (optionally .SSS) local time in epoch ms; 0 for missing or other text. */
    private static long parse(String text) {
        try {
            return millis(LocalDateTime.parse(text));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** One element per plain field of the object, in its order. */
    private static String fields(JSONObject o) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = o.get(key);
            if (!(value instanceof JSONArray) && !(value instanceof JSONObject)) sb.append(el(key, String.valueOf(value)));
        }
        return sb.toString();
    }

    /** An element with text, left out when the text is null. */
    private static String el(String name, String text) {
        return text == null ? "" : "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String fault(String code, String message) {
        return "<soap:Body><soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(message)
                + "</faultstring></soap:Fault></soap:Body>";
    }

    /** A parameter's text; null when nil; the child elements' texts joined by "," for a list (Badge). */
    private static String value(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil"))) return null;
        Element child = firstElement(e);
        if (child == null) return e.getTextContent();
        StringBuilder sb = new StringBuilder();
        for (; child != null; child = nextElement(child)) sb.append(sb.length() > 0 ? "," : "").append(child.getTextContent());
        return sb.toString();
    }

    private static Element firstElement(Node parent) {
        Node n = parent == null ? null : parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }
}
