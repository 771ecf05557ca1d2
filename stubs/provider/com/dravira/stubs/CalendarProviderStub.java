package com.dravira.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.TimeZone;

/**
 * Stands in for Android's calendar provider (content://com.android.calendar, CalendarContract),
 * which Robolectric does not have. Backed by an in-memory SQLite database with the tables
 * calendars, events, reminders and attendees (CalendarContract column names). Paths served:
 * {calendars,events,reminders,attendees}[/id], instances/when/begin/end (millis) and
 * instances/whenbyday/startDay/endDay (Julian days). Sync-adapter query parameters are accepted
 * and ignored. Non-recurring events only: each event has exactly one instance, whose _id equals
 * the event id. As in the real provider, deleting a calendar deletes its events, and deleting an
 * event deletes its reminders and attendees.
 */
public class CalendarProviderStub extends ContentProvider {

	private static final String BASE = "content://" + CalendarContract.AUTHORITY + "/";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** Julian day of 1970-01-01. */
	private static final int EPOCH_JULIAN_DAY = 2440588;

	private static final String[] SCHEMA = {
		"CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
				+ " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
				+ " calendar_access_level INTEGER, ownerAccount TEXT, sync_events INTEGER DEFAULT 0,"
				+ " calendar_timezone TEXT, allowedReminders TEXT, allowedAvailability TEXT,"
				+ " allowedAttendeeTypes TEXT, canModifyTimeZone INTEGER DEFAULT 1,"
				+ " canOrganizerRespond INTEGER DEFAULT 1, visible INTEGER DEFAULT 1, isPrimary INTEGER,"
				+ " deleted INTEGER DEFAULT 0)",
		"CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
				+ " eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER,"
				+ " eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, allDay INTEGER DEFAULT 0,"
				+ " organizer TEXT, rrule TEXT, guestsCanModify INTEGER DEFAULT 0,"
				+ " guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1,"
				+ " eventStatus INTEGER, availability INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0,"
				+ " hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
		"CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
				+ " minutes INTEGER, method INTEGER DEFAULT 0)",
		"CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
				+ " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0,"
				+ " attendeeRelationship INTEGER DEFAULT 0, attendeeType INTEGER DEFAULT 0)",
		// Rebuilt from events before every instances query, so local days follow the current zone.
		"CREATE TABLE instance_rows (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER,"
				+ " end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)",
		// Named Instances so a selection such as "Instances._id=?" works as on the device.
		"CREATE VIEW Instances AS SELECT r._id AS _id, r.event_id AS event_id, r.begin AS begin,"
				+ " r.end AS end, r.startDay AS startDay, r.endDay AS endDay,"
				+ " r.startMinute AS startMinute, r.endMinute AS endMinute,"
				+ " e.calendar_id AS calendar_id, e.title AS title, e.eventLocation AS eventLocation,"
				+ " e.description AS description, e.dtstart AS dtstart, e.dtend AS dtend,"
				+ " e.eventTimezone AS eventTimezone, e.eventEndTimezone AS eventEndTimezone,"
				+ " e.duration AS duration, e.allDay AS allDay, e.organizer AS organizer, e.rrule AS rrule,"
				+ " e.eventStatus AS eventStatus, e.availability AS availability,"
				+ " e.accessLevel AS accessLevel, e.hasAlarm AS hasAlarm,"
				+ " e.hasAttendeeData AS hasAttendeeData, e.deleted AS deleted,"
				+ " c.calendar_color AS calendar_color, c.calendar_displayName AS calendar_displayName,"
				+ " c.ownerAccount AS ownerAccount, c.account_name AS account_name,"
				+ " c.account_type AS account_type, c.calendar_access_level AS calendar_access_level,"
				+ " c.calendar_timezone AS calendar_timezone, c.visible AS visible,"
				+ " c.sync_events AS sync_events"
				+ " FROM instance_rows r JOIN events e ON e._id = r.event_id"
				+ " JOIN calendars c ON c._id = e.calendar_id",
		"CREATE TRIGGER calendar_cleanup AFTER DELETE ON calendars BEGIN"
				+ " DELETE FROM events WHERE calendar_id = old._id; END",
		"CREATE TRIGGER event_cleanup AFTER DELETE ON events BEGIN"
				+ " DELETE FROM reminders WHERE event_id = old._id;"
				+ " DELETE FROM attendees WHERE event_id = old._id; END",
	};

	private SQLiteOpenHelper mHelper;

	/** Registers a fresh provider (with an empty database) for the calendar authority. */
	public static CalendarProviderStub install() {
		return Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI in this stub; the device's calendar provider names a MIME type, such
		// as vnd.android.cursor.dir/event, for the paths it serves.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> segments = uri.getPathSegments();
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Cursor cursor;
		if ("instances".equals(table(uri))) {
			if (segments.size() != 4) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			boolean byDay = "whenbyday".equals(segments.get(1));
			if (!byDay && !"when".equals(segments.get(1))) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			// Same range tests as the device: an instance overlapping [start, end] matches.
			String where = byDay ? "startDay<=? AND endDay>=?" : "begin<=? AND end>=?";
			String[] args = concat(new String[] { segments.get(3), segments.get(2) }, selectionArgs);
			// With no sort order the device sorts instances by begin.
			synchronized (this) {
				buildInstances(db);
				cursor = db.query("Instances", projection, and(where, selection), args, null, null,
						sortOrder != null ? sortOrder : "begin ASC");
				// Fills the window now, before another query rebuilds instance_rows.
				cursor.getCount();
			}
		} else {
			String[] idArgs = idArgs(uri, selectionArgs);
			cursor = db.query(table(uri), projection, idSelection(uri, selection), idArgs, null, null,
					sortOrder);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		// No required columns are checked here; the device's provider rejects an event without
		// calendar_id, dtstart or eventTimezone with IllegalArgumentException.
		long id = mHelper.getWritableDatabase().insertOrThrow(table, null, values);
		return ContentUris.withAppendedId(Uri.parse(BASE + table), id);
	}

	/**
	 * Neither this nor insert nor delete notifies observers in this stub; the device's provider
	 * calls notifyChange on CalendarContract.CONTENT_URI after a write.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(table(uri), values, idSelection(uri, selection),
				idArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(table(uri), idSelection(uri, selection),
				idArgs(uri, selectionArgs));
	}

	/** First path segment, checked against the tables this provider keeps. */
	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		String table = segments.isEmpty() ? "" : segments.get(0);
		switch (table) {
			case "calendars":
			case "events":
			case "reminders":
			case "attendees":
				if (segments.size() <= 2) return table;
				break;
			case "instances":
				return table;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** A trailing id segment becomes "_id=?" in front of the caller's selection. */
	private static String idSelection(Uri uri, String selection) {
		return uri.getPathSegments().size() == 2 ? and("_id=?", selection) : selection;
	}

	private static String[] idArgs(Uri uri, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		return segments.size() == 2 ? concat(new String[] { segments.get(1) }, selectionArgs)
				: selectionArgs;
	}

	private static String and(String first, String selection) {
		return selection == null || selection.isEmpty() ? first : first + " AND (" + selection + ")";
	}

	private static String[] concat(String[] first, String[] rest) {
		if (rest == null) return first;
		String[] all = new String[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	/**
	 * One instance per event. Days and minutes are in the default zone, except for all-day events,
	 * which are stored in UTC and so are computed in UTC, as the device does.
	 */
	private static void buildInstances(SQLiteDatabase db) {
		TimeZone local = TimeZone.getDefault();
		TimeZone utc = TimeZone.getTimeZone("UTC");
		db.beginTransaction();
		try {
			db.delete("instance_rows", null, null);
			Cursor c = db.query("events", new String[] { "_id", "dtstart", "dtend", "allDay" },
					null, null, null, null, null);
			ContentValues values = new ContentValues();
			while (c.moveToNext()) {
				long begin = c.getLong(1);
				long end = c.isNull(2) ? begin : c.getLong(2);
				TimeZone tz = c.getInt(3) == 1 ? utc : local;
				long beginLocal = begin + tz.getOffset(begin);
				long endLocal = end + tz.getOffset(end);
				int startDay = EPOCH_JULIAN_DAY + (int) Math.floorDiv(beginLocal, DAY_MS);
				int endDay = EPOCH_JULIAN_DAY + (int) Math.floorDiv(endLocal, DAY_MS);
				int startMinute = (int) (Math.floorMod(beginLocal, DAY_MS) / 60000);
				int endMinute = (int) (Math.floorMod(endLocal, DAY_MS) / 60000);
				// An end at midnight counts as 24:00 of the day before, as on the device.
				if (endMinute == 0 && endDay > startDay) {
					endMinute = 24 * 60;
					endDay -= 1;
				}
				values.put("_id", c.getLong(0));
				values.put("event_id", c.getLong(0));
				values.put("begin", begin);
				values.put("end", end);
				values.put("startDay", startDay);
				values.put("endDay", endDay);
				values.put("startMinute", startMinute);
				values.put("endMinute", endMinute);
				db.insert("instance_rows", null, values);
			}
			c.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
