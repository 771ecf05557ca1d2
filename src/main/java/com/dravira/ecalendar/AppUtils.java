/*
 * Shared helpers for the app: they pick web-service URLs and namespaces from the site and the
 * INTERNAL flag, wipe local calendar data, serialize stored appointments into a JSON payload of
 * IDs and last-modified times, parse millisecond dates out of JSON date strings, and map exception
 * text to numeric error codes. addEventStub seeds a test calendar, event and reminder, then
 * schedules alarms through AlarmUtils.
 */
package com.dravira.ecalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.dravira.ecalendar.db.DbHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {
    /**
     * BuildConfig.TEST is a Boolean, unboxed here to select internal or public web-service
     * resources.
     */
    public final static boolean INTERNAL_MODE = BuildConfig.TEST;
    private final static boolean INTERNAL = INTERNAL_MODE;

    public static class SortByJulianDate implements Comparator<Integer> {
        @Override
        public int compare(Integer j1, Integer j2) {
            // Orders integers ascending by their natural order.
            return j1.compareTo(j2);
        }
    }

    // Set up fake events
    private static void addEventStub(Context context) {
        // Clears all local events and the provider calendars under the same owner string clearData
        // uses, then makes sure a "test" calendar exists, with color 0xFF000000.
        DbHelper dbHelper = new DbHelper(context);
        dbHelper.deleteAllEvent();
        CalendarHelper.deleteCalendarByOwner(context, "ASM eCalendar");
        CalendarHelper.insertCalendarIfNotExist(context, "test", 0xFF000000);

        Cursor calendar = CalendarHelper.getCalendarsByUserQuery(context, "name='test'");
        calendar.moveToFirst();

        Calendar beginTime, endTime;
        beginTime = GregorianCalendar.getInstance();
        // The stub event starts two minutes from now and ends five minutes from now, so its alarms
        // fall within the next few minutes.
        beginTime.add(Calendar.MINUTE, 2);
        endTime = GregorianCalendar.getInstance();
        endTime.add(Calendar.MINUTE, 5);

        long calendarId = calendar.getLong(calendar.getColumnIndex("_id"));
        long eventID = CalendarHelper.insertEvent(context, calendarId, "test", "title",
                "here", beginTime, endTime, false, TimeZone.getDefault(), null);
        // Removes any provider reminders for the new event, leaving only the local DbHelper
        // reminder row that AlarmUtils reads.
        CalendarHelper.deleteReminderByEventId(context, eventID);
        dbHelper.insertEvent(eventID, "1234", "test", beginTime);

        dbHelper.insertReminder(eventID, 1);
        dbHelper.close();

        AlarmUtils.setAllReminder(context);
    }

    /*
     * WebService URL
     * @return Url
     */
    public static final String getWebServiceUrl(Context context) {
        // getSite returns "HKG", so the HKG branch is taken; INTERNAL then chooses the internal or
        // public URL resource.
        if (getSite(context).equals("ATS")) {
            if (INTERNAL)
                return context.getString(R.string.WS_EWS_URL_ATS_internal);
            return context.getString(R.string.WS_EWS_URL_ATS);
        } else {
            if (INTERNAL)
                return context.getString(R.string.WS_EWS_URL_HKG_internal);
            return context.getString(R.string.WS_EWS_URL_HKG);
        }
    }

    private static final String getSite(Context context) {
        return "HKG";
    }

    /*
     * WebService Name space
     * @return Name space
     */
    public static final String getWebServiceNameSpace(Context context) {
        if (INTERNAL)
            return context.getString(R.string.WS_EWS_NS_internal);
        return context.getString(R.string.WS_EWS_NS);
    }

    public interface ErrorHandler {
        void onHandleError(int errorCode);
    }

    /**
     * App Clear Data
     *
     * @param context application context
     */
    public final static void clearData(Context context) {
        // Removes provider calendars under this owner string, empties the local database and
        // resets the last-updated preference to the "never" string.
        CalendarHelper.deleteCalendarByOwner(context, "ASM eCalendar");
        DbHelper dbHelper = new DbHelper(context);
        dbHelper.clearDb();
        dbHelper.close();

        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPref.edit();
        editor.putString(
                context.getString(R.string.pref_lastUpdated_key), context.getString(R.string.pref_value_never));
        editor.apply();
    }

    /**
     * Build json object with appointment id and lastModifiedDate.
     *
     * @param context application context
     * @return json string
     */
    public final static String buildAppointmentsJSON(Context context) {
        DbHelper dbHelper = new DbHelper(context);
        Cursor cur = dbHelper.getAllEvents();
        // The method returns null when there are no stored events or when building the JSON
        // throws.
        String payload = null;
        if (cur.moveToFirst()) {
            try {
                // The pattern adds milliseconds and a numeric zone offset such as +0800, and the
                // time is formatted in the device's default time zone.
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                JSONObject payloadJson = new JSONObject();
                JSONArray appointmentsJson = new JSONArray();
                for (int r = 0; r < cur.getCount(); r++) {
                    String appointmentId = cur.getString(cur.getColumnIndex("guid"));
                    long last_modified = cur.getLong(cur.getColumnIndex("last_modified"));
                    Calendar lastModifiedTime = GregorianCalendar.getInstance();
                    lastModifiedTime.setTimeInMillis(last_modified);

                    JSONObject jsonEvents = new JSONObject();
                    jsonEvents.put("ID", appointmentId);
                    jsonEvents.put("LastModifiedTime", simpleDateFormat.format(lastModifiedTime.getTime()));
                    appointmentsJson.put(jsonEvents);
                    cur.moveToNext();
                }

                payloadJson.put("Appointments", appointmentsJson);
                payload = payloadJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                payload = null;
            }
        }
        cur.close();
        dbHelper.close();
        return payload;
    }

    /**
     * Parse the milliseconds between the parentheses of a JSON Date String
     *
     * @param inputJSONDate JSON Date String
     * @return Calendar object with input time
     */
    public static Calendar parseJSONDate(String inputJSONDate) {
        // Parses the text between the first "(" and the first ")" as epoch milliseconds, so
        // "/Date(1000)/" gives 1000. A string without parentheses makes substring throw, and any
        // non-digit text inside makes parseLong throw.
        long date = Long.parseLong(
                inputJSONDate.substring(
                        inputJSONDate.indexOf("(") + 1,
                        inputJSONDate.indexOf(")")));

        Calendar returnDate = GregorianCalendar.getInstance();
        returnDate.setTimeInMillis(date);
        return returnDate;
    }

    public static final int convertToErrorCode(String exception) {
        // Checks run top to bottom and the first match wins, so a message containing both "401"
        // and "001" gives 100. Text matching none of them gives 199.
        if (exception.contains("401") ||
                exception.contains("password is incorrect"))
            return 100;
        else if (exception.contains("001"))
            return 101;
        else if (exception.contains("002"))
            return 102;
        else if (exception.contains("003"))
            return 103;
        else if (exception.contains("RequestServerVersion"))
            return 190;
        else if (exception.contains("This property was requested"))
            return 191;
        return 199;
    }

    public static String getCompanyCalendarName(String siteCode, String language) {
        // For example, ("HKG", "CN") gives "HKG (中文)", while any other language returns the site
        // code unchanged.
        return siteCode + (language.equals("CN") ? " (中文)" : "");
    }

    public static String getLanguageFromLocale(String localeString) {
        // The match ignores case and may occur anywhere in the string, so "zh_TW" and "ZH" both
        // give "CN"; everything else gives "EN".
        if (localeString.toLowerCase().contains("zh")) {
            return "CN";
        }
        return "EN";
    }
}
