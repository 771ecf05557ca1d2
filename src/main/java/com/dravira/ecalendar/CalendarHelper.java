/*
 * Wraps the Android Calendar provider for one local account owned by the app: it creates, finds,
 * updates and deletes calendars, events and reminders, and queries event instances by day range or
 * id. Writes go through URIs built by asSyncAdapter, which mark the caller as the sync adapter for
 * the local CALENDAR_OWNER account, while reads use the plain content URIs. Many methods branch on
 * the SDK level, using CalendarContract columns from Ice Cream Sandwich on and raw column names
 * before it. Query methods return open cursors that the caller must close, and some are already
 * moved to their first row. Instance queries are limited to the calendar ids kept by PrefHelper.
 */
package com.dravira.ecalendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;

import com.dravira.common.DateTimeUtils;
import com.dravira.common.DbUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarHelper {

	public static final String CALENDAR_OWNER = "ASM eCalendar";
	public static final String CALENDAR_NAME_PERSONAL = "My Appointments";
	
	public static final String NOTIFICATION_CHANNEL_ID = "events";
	public static final String NOTIFICATION_CHANNEL_NAME = "Events";

	public static final Uri URI_CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	public static final Uri URI_EVENTS = Uri.parse("content://com.android.calendar/events");
	public static final Uri URI_ATTENDEES = Uri.parse("content://com.android.calendar/attendees");
	public static final Uri URI_REMINDERS = Uri.parse("content://com.android.calendar/reminders");

	public static final Uri URI_INSTANCES_WHEN = Uri.parse("content://com.android.calendar/instances/when");
	public static final Uri URI_INSTANCES_WHEN_BY_DAY = Uri.parse("content://com.android.calendar/instances/whenbyday");
	public static final Uri URI_INSTANCES_GROUP_BY_DAY = Uri.parse("content://com.android.calendar/instances/groupbyday");

	/**
	 * Evaluated once when the class loads; it picks column names and query forms in the methods
	 * below.
	 */
	private static final boolean IS_ICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/**
	 * Providers older than Ice Cream Sandwich use the raw names "color" and "displayName" instead
	 * of the CalendarContract constants.
	 */
	public static final String COLUMN_CALENDAR_COLOR = IS_ICS ? Calendars.CALENDAR_COLOR : "color";
	public static final String COLUMN_CALENDAR_DISPLAY_NAME = IS_ICS ? Calendars.CALENDAR_DISPLAY_NAME : "displayName";
	
	private CalendarHelper() {
	}
	
	/**
	 * The cursor is returned already on its first row, so callers may read columns straight away
	 * when getCount() is above zero; the caller must close it.
	 */
	public final static Cursor getCalendarByOwnerAndName(Context c, String owner, String name) {
		ContentResolver cr = c.getContentResolver();
		Cursor calendarCursor = cr.query(URI_CALENDARS,
				null, Calendars.OWNER_ACCOUNT + "=? AND " + Calendars.NAME + "=?",
				new String[] { owner, name }, null);
		calendarCursor.moveToFirst();
		return calendarCursor;
	}

	/**
	 * The raw selection is run with no arguments and the result is sorted by display name; the
	 * cursor is left before its first row.
	 */
	public final static Cursor getCalendarsByUserQuery(Context c, String query) {
		ContentResolver cr = c.getContentResolver();
		Cursor calendarCursor = cr.query(URI_CALENDARS,
				null, query, null, COLUMN_CALENDAR_DISPLAY_NAME);
		return calendarCursor;
	}
	
	/**
	 * Returns the id of the calendar owned by CALENDAR_OWNER with this name, inserting it first
	 * when the lookup finds no row; the lookup cursor is closed on both branches.
	 */
	public final static long insertCalendarIfNotExist(Context c, String name, int color) {
		Cursor cursor = getCalendarByOwnerAndName(c, CALENDAR_OWNER, name);
		if (cursor.getCount() == 0) {
			long calId;
			// random opaque colour
			if (color == 0) color =  (int) (Math.random() * 0xFFFFFF) - 0x1000000;
			cursor.close();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				calId = insertCalendarICS(c, name, color);
			} else {
				calId = insertCalendarPreICS(c, name, color);
			}
			return calId;
		} else {
			// Valid without moving the cursor, because getCalendarByOwnerAndName has already
			// placed it on the first row.
			long calId = cursor.getLong(cursor.getColumnIndex(Calendars._ID));
			cursor.close();
			return calId;
		}
	}
	
	/**
	 * Returns true only when exactly one row changed; from ICS on the id goes in the selection,
	 * while older providers take it appended to the URI path.
	 */
	public final static boolean updateCalendarById(Context c, long calId, ContentValues values) {
		boolean isChanged = false;
		if (IS_ICS) {
			isChanged = c.getContentResolver().update(
					getCalendarsUriAsSync(), values, Calendars._ID + "=?",
					new String[] { String.valueOf(calId) }) == 1;
		} else {
			Uri updateUri = Uri.withAppendedPath(getCalendarsUriAsSync(), String.valueOf(calId));
					
			isChanged = c.getContentResolver().update(
					updateUri, values, null, null) == 1;
		}
		return isChanged;
	}

	/**
	 * Creates a hidden (VISIBLE 0), read-access calendar in a local account named CALENDAR_OWNER,
	 * in the device's default time zone, and returns the new id parsed from the last segment of
	 * the returned URI, or -1 when that segment is null.
	 */
	private final static long insertCalendarICS(Context c, String name, int color) {
		ContentValues content = new ContentValues();
		content.put(Calendars.ACCOUNT_NAME, CALENDAR_OWNER);
		content.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		content.put(Calendars.NAME, name.trim());
		content.put(Calendars.CALENDAR_DISPLAY_NAME, name.trim());
		content.put(Calendars.CALENDAR_COLOR, color);
		content.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
		content.put(Calendars.OWNER_ACCOUNT, CALENDAR_OWNER);
		content.put(Calendars.SYNC_EVENTS, 1);
		content.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		content.put(Calendars.ALLOWED_REMINDERS, "0");
		content.put(Calendars.ALLOWED_AVAILABILITY, "0");
		content.put(Calendars.ALLOWED_ATTENDEE_TYPES, "0");
		content.put(Calendars.CAN_MODIFY_TIME_ZONE, 0);
		content.put(Calendars.CAN_ORGANIZER_RESPOND, 0);
		content.put(Calendars.VISIBLE, 0);

		// The IS_PRIMARY column exists only from Jelly Bean MR1, so older levels leave it out.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			content.put(Calendars.IS_PRIMARY, 0);
		}

		Uri calUri = getCalendarsUriAsSync();
		Uri calInsertUri = c.getContentResolver().insert(calUri, content);

		String lastCreatedCalendar = calInsertUri.getLastPathSegment();
		if (lastCreatedCalendar == null) return -1;
		else return Long.parseLong(lastCreatedCalendar);
	}

	/**
	 * Older providers tie calendars to a device account, so this uses the first account from
	 * AccountManager and the raw pre-ICS column names.
	 */
	private final static long insertCalendarPreICS(Context c, String name, int color) {
		// Insert Calendar + info
		Account[] accounts = AccountManager.get(c).getAccounts();
		Account account = accounts[0];
		ContentValues values = new ContentValues();
		values.put("_sync_account", account.name);
		values.put("_sync_account_type", account.type);
		values.put("name", name.trim());
		values.put("displayName", name.trim());
		values.put("color", color);
		values.put("access_level", 0);
		values.put("ownerAccount", CALENDAR_OWNER);
		values.put("sync_events", 1);
		values.put("timezone", TimeZone.getDefault().getID());
		values.put("organizerCanRespond", 0);
		values.put("selected", 0);

		Uri calUri = getCalendarsUriAsSync();
		Uri calInsertUri = c.getContentResolver().insert(calUri, values);

		String lastCreatedCalendar = calInsertUri.getLastPathSegment();
		if (lastCreatedCalendar == null) return -1;
		else return Long.parseLong(lastCreatedCalendar);
	}

	public final static boolean deleteCalendarByOwner(Context c, String owner) {
		boolean isDeleted = false;
		// On Gingerbread and below, matching calendars are looked up first and then deleted one by
		// one through their id URIs; later levels delete them all in one sync-adapter call.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			Cursor instances = getCalendarsByUserQuery(c, Calendars.OWNER_ACCOUNT + "="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(owner)));
			final int count = instances.getCount();
			for (int i = 0 ; i < count ; i++) {
				instances.moveToNext();
				long instanceId = instances.getLong(instances.getColumnIndex(Calendars._ID));
				c.getContentResolver().delete(Uri.withAppendedPath(URI_CALENDARS, String.valueOf(instanceId)), null, null);
			}
			instances.close();

			// True whenever any calendar matched, whatever each delete call returned.
			isDeleted = count > 0;
		} else {
			int deletes = c.getContentResolver().delete(
					getCalendarsUriAsSync(),
					Calendars.OWNER_ACCOUNT + "=?",
					new String[] { owner });
			isDeleted = deletes > 0;
		}
		return isDeleted;
	}

	/**
	 * Returns the new event id from the inserted URI, or -1 when it has no last segment; the event
	 * is confirmed, guests get no rights, and the end time zone equals the start one.
	 */
	public final static long insertEvent(Context c, long calId, String organizer, String title, String location,
			Calendar from, Calendar to, boolean allDay, TimeZone timeZone, String rrule) {
		// All-day events are stored in UTC, so the time zone is replaced and the caller's from and
		// to objects are switched to UTC as a side effect.
		if (allDay) {
			timeZone = TimeZone.getTimeZone("UTC");
			from.setTimeZone(timeZone);
			to.setTimeZone(timeZone);
		}
		ContentValues values = new ContentValues();
		values.put(Events.DTSTART, from.getTimeInMillis());
		values.put(Events.DTEND, to.getTimeInMillis());
		values.put(Events.EVENT_TIMEZONE, timeZone.getID());
		values.put(Events.CALENDAR_ID, calId);

		values.put(Events.ORGANIZER, organizer != null ?organizer.trim() : null);
		values.put(Events.TITLE, title != null ? title.trim() : null);
		values.put(Events.EVENT_LOCATION, location != null ? location.trim() : null);

		values.put(Events.ALL_DAY, allDay ? 1 : 0);
		values.put(Events.RRULE, rrule);

		values.put(Events.GUESTS_CAN_MODIFY, 0);
		values.put(Events.GUESTS_CAN_INVITE_OTHERS, 0);
		values.put(Events.GUESTS_CAN_SEE_GUESTS, 0);
		values.put(Events.STATUS, Events.STATUS_CONFIRMED);
		// Levels up to Gingerbread MR1 take raw column names; later levels mark the event busy and
		// private and set an end time zone.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			values.put("transparency", 0);
			values.put("visibility", 2);
		} else {
			values.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
			values.put(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);
			values.put(Events.EVENT_END_TIMEZONE, timeZone.getID());
		}

		Uri evtUri = getEventsUriAsSync();
		Uri evtInsertUri = c.getContentResolver().insert(evtUri, values);

		String lastCreatedEvt = evtInsertUri.getLastPathSegment();
		if (lastCreatedEvt == null) return -1;
		else return Long.parseLong(lastCreatedEvt);
	}

	/**
	 * Writes the same time, text, all-day and recurrence fields as insertEvent, but leaves the
	 * calendar id, status and guest fields as they were; returns true only when exactly one row
	 * changed.
	 */
	public final static boolean updateEventById(Context c, long calId, long evtId, String organizer, String title, String location,
			Calendar from, Calendar to, boolean allDay, TimeZone timeZone, String rrule) {
		if (allDay) {
			timeZone = TimeZone.getTimeZone("UTC");
			from.setTimeZone(timeZone);
			to.setTimeZone(timeZone);
		}
		ContentValues values = new ContentValues();
		values.put(Events.DTSTART, from.getTimeInMillis());
		values.put(Events.DTEND, to.getTimeInMillis());
		values.put(Events.EVENT_TIMEZONE, timeZone.getID());

		values.put(Events.ORGANIZER, organizer != null ? organizer.trim() : null);
		values.put(Events.TITLE, title != null ? title.trim() : null);
		values.put(Events.EVENT_LOCATION, location != null ? location.trim() : null);

		values.put(Events.ALL_DAY, allDay ? 1 : 0);
		values.put(Events.RRULE, rrule);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			values.put(Events.EVENT_END_TIMEZONE, timeZone.getID());
		}

		Uri evtUri = ContentUris.withAppendedId(getEventsUriAsSync(), evtId);
		return c.getContentResolver().update(evtUri, values, null, null) == 1;
	}


	/**
	 * Returned already on its first row, which exists only when getCount() is above zero.
	 */
	public final static Cursor getEventById(Context c, long id) {
		ContentResolver cr = c.getContentResolver();
		Cursor evtCursor = cr.query(URI_EVENTS,
				null, Events._ID + "=?",
				new String[] { String.valueOf(id) }, null);
		evtCursor.moveToFirst();
		return evtCursor;
	}

	/**
	 * True when at least one row was removed; the three delete helpers below follow the same
	 * pattern with a different filter column.
	 */
	public final static boolean deleteEventById(Context c, long id) {
		boolean isDeleted = false;

		int deletes = c.getContentResolver().delete(
				getEventsUriAsSync(),
				Events._ID + "=?",
				new String[] { id + "" });
		isDeleted = deletes > 0;

		return isDeleted;
	}

	public final static boolean deleteReminderByEventId(Context c, long eventId) {
		boolean isDeleted = false;

		int deletes = c.getContentResolver().delete(
				getRemindersUriAsSync(),
				Reminders.EVENT_ID + "=?",
				new String[] { eventId + "" });
		isDeleted = deletes > 0;

		return isDeleted;
	}

	public final static boolean deleteEventsByCalendarId(Context c, long calId) {
		boolean isDeleted = false;

		int deletes = c.getContentResolver().delete(
				getEventsUriAsSync(),
				Events.CALENDAR_ID + "=?",
				new String[] { calId + "" });
		isDeleted = deletes > 0;

		return isDeleted;
	}

	/**
	 * The count check must come first, because reading the id needs a row under the cursor; the
	 * cursor is closed whether or not anything was deleted.
	 */
	public final static boolean deleteEventsByCalendarOwnerAndName(Context c, String owner, String name) {
		boolean isDeleted = false;
		
		Cursor calToDelete = getCalendarByOwnerAndName(c, owner, name);
		
		if (calToDelete.getCount() > 0) {
			long calId = calToDelete.getLong(calToDelete.getColumnIndex(Calendars._ID));
			int deletes = c.getContentResolver().delete(
					getEventsUriAsSync(),
					Events.CALENDAR_ID + "=?",
					new String[] { calId + "" });
			isDeleted = deletes > 0;
		}
		calToDelete.close();

		return isDeleted;
	}
	
	/**
	 * Sorted by attendee name and left before the first row.
	 */
	public final static Cursor getAttendeesByEventId(Context c, long evtId) {
		ContentResolver cr = c.getContentResolver();
		Cursor attCursor = cr.query(URI_ATTENDEES,
				null, Attendees.EVENT_ID + "=?",
				new String[] { String.valueOf(evtId) }, Attendees.ATTENDEE_NAME);
		return attCursor;
	}

	/**
	 * Sorted by minutes, so the first row, where the cursor is placed, has the smallest lead time.
	 */
	public final static Cursor getReminderByEventId(Context c, long evtId) {
		ContentResolver cr = c.getContentResolver();
		Cursor remCursor = cr.query(URI_REMINDERS,
				null, Reminders.EVENT_ID + "=?",
				new String[] { String.valueOf(evtId) }, Reminders.MINUTES);
		remCursor.moveToFirst();
		return remCursor;
	}

	/**
	 * Get all event instances that start/end in the day range [start,end], and on any of the displayed
	 * calendars.
	 * 
	 * @param c context
	 * @param start Start Calendar day, time is ignored.
	 * @param end End Calendar day, time is ignored.
	 * @param query Additional query string to further restrict search (must be column in the instances query)
	 * @param sortOrder Column to sort by.
	 * @return cursor over the matching instances
	 */
	public final static Cursor getInstancesByStartEndJulianDate(Context c, Calendar start, Calendar end,
			String query, String sortOrder) {
		// Round dates
		start = DateTimeUtils.clearTimePart(start);
		end = DateTimeUtils.clearTimePart(end);

		// getOffset() is milliseconds including daylight saving at that time. Dividing by 1000 gives
		// the seconds getJulianDay expects.
		int startDay = Time.getJulianDay(start.getTimeInMillis(), start.getTimeZone().getOffset(start.getTimeInMillis())/1000);
		int endDay = Time.getJulianDay(end.getTimeInMillis(), end.getTimeZone().getOffset(end.getTimeInMillis())/1000);

		// The optional query is joined with AND to the IN clause over the displayed calendar ids,
		// so it must be a valid condition on instance columns.
		Long[] calsId = PrefHelper.getDisplayedCalendars(c);
		ContentResolver cr = c.getContentResolver();
		Cursor calendarCursor = cr.query(getInstancesWhenByDayUri(startDay, endDay),
				null, DbUtils.makeSQLiteInClause(Instances.CALENDAR_ID, calsId)
				+ ( query != null ? " AND " + query : ""), null, sortOrder);
		return calendarCursor; 
	}

	/**
	 * Get all event instances that start/end in the day range [startDay,endDay], and on any of the displayed
	 * calendars.
	 * 
	 * @param c context
	 * @param startDay Start Calendar day in JulianDate.
	 * @param endDay End Calendar day in JulianDate.
	 * @param query Additional query string to further restrict search (must be column in the instances query)
	 * @param sortOrder Column to sort by.
	 * @return cursor over the matching instances
	 */
	public final static Cursor getInstancesByStartEndJulianDate(Context c, int startDay, int endDay,
			String query, String sortOrder) {

		// Same filter as the Calendar overload, but the days are already Julian day numbers and
		// need no conversion.
		Long[] calsId = PrefHelper.getDisplayedCalendars(c);
		ContentResolver cr = c.getContentResolver();
		Cursor calendarCursor = cr.query(getInstancesWhenByDayUri(startDay, endDay),
				null, DbUtils.makeSQLiteInClause(Instances.CALENDAR_ID, calsId) + 
				(query != null ? " AND " + query : ""), null, sortOrder);
		return calendarCursor; 
	}

	/**
	 * Searches instances across the whole time range; from ICS on the provider filters by a
	 * selection on the _id column qualified with the Instances table name, while older levels
	 * return every instance for a scan.
	 */
	public final static Cursor getInstanceById(Context c, long instanceId) {
		if (IS_ICS) {
			ContentResolver cr = c.getContentResolver();
			Cursor calendarCursor = cr.query(getInstancesWhenUri(0, Long.MAX_VALUE),
					null, "Instances._id=?", 
					new String[] { String.valueOf(instanceId) }, null);
			calendarCursor.moveToFirst();
			return calendarCursor;
		} else {
			ContentResolver cr = c.getContentResolver();
			Cursor calendarCursor = cr.query(getInstancesWhenUri(0, Long.MAX_VALUE),
					null, null, null, null);
			// Stops with the cursor on the row whose instance id matches.
			for (int i = 0 ; i < calendarCursor.getCount() ; i++) {
				calendarCursor.moveToNext();
				if (instanceId == calendarCursor.getLong(calendarCursor.getColumnIndex(Instances._ID))) break;
			}
			return calendarCursor;
		}
	}
	/**
	 * The cursor ends on the first instance of the event, found by the provider from ICS on or by
	 * a linear scan before it.
	 */
	public final static Cursor getInstanceByEventId(Context c, long evtId) {
		if (IS_ICS) {
			ContentResolver cr = c.getContentResolver();
			Cursor calendarCursor = cr.query(getInstancesWhenUri(0, Long.MAX_VALUE),
					null, Instances.EVENT_ID + "=?", 
					new String[] { String.valueOf(evtId) }, null);
			calendarCursor.moveToFirst();
			return calendarCursor;
		} else {
			ContentResolver cr = c.getContentResolver();
			Cursor calendarCursor = cr.query(getInstancesWhenUri(0, Long.MAX_VALUE),
					null, null, null, null);
			for (int i = 0 ; i < calendarCursor.getCount() ; i++) {
				calendarCursor.moveToNext();
				if (evtId == calendarCursor.getLong(calendarCursor.getColumnIndex(Instances.EVENT_ID))) break;
			}
			return calendarCursor;
		}
	}

	/**
	 * These three sync-adapter URIs are the ones the write methods above use.
	 */
	public final static Uri getCalendarsUriAsSync() {
		return asSyncAdapter(URI_CALENDARS);
	}

	public final static Uri getEventsUriAsSync() {
		return asSyncAdapter(URI_EVENTS);
	}

	public final static Uri getRemindersUriAsSync() {
		return asSyncAdapter(URI_REMINDERS);
	}

	/**
	 * Appends start and end as path segments, in milliseconds; the lookups above pass 0 and
	 * Long.MAX_VALUE to cover all time.
	 */
	public final static Uri getInstancesWhenUri(long start, long end) {
		Uri.Builder builder = URI_INSTANCES_WHEN.buildUpon();
		ContentUris.appendId(builder, start);
		ContentUris.appendId(builder, end);
		return builder.build();
	}

	/**
	 * Same shape as getInstancesWhenUri, but the two segments are Julian day numbers.
	 */
	public final static Uri getInstancesWhenByDayUri(int start, int end) {
		Uri.Builder builder = URI_INSTANCES_WHEN_BY_DAY.buildUpon();
		ContentUris.appendId(builder, start);
		ContentUris.appendId(builder, end);
		return builder.build();
	}

	/**
	 * Marks the request as coming from the sync adapter of the local CALENDAR_OWNER account; the
	 * Calendar provider requires this form when creating calendars.
	 */
	private final static Uri asSyncAdapter(Uri original) {
		return original.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, CALENDAR_OWNER)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
	}
}
