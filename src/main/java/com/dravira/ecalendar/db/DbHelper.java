/*
 * Owns the app's SQLite database file. It creates five tables, and on any version change it hands
 * each table with its create statement to DbUtils. It also offers per-table insert, query, update
 * and delete helpers. Write helpers open the writable database, make their change and close it,
 * then report success from the new row id or the affected row count. Read helpers return the open
 * Cursor. Attendees and reminders refer to events by event_id, so deleting events removes those
 * child rows first. Company calendars and system details are upserted by a trimmed text id, and
 * calendars are replaced only by a newer last-modified time.
 */
package com.dravira.ecalendar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravira.common.DbUtils;

import java.util.Calendar;

public class DbHelper extends SQLiteOpenHelper
{
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open of an existing
     * file. Lowering it makes it call onDowngrade.
     */
    private static final int DB_VERSION = 400;
    private static final String DB_NAME = "eCalendar.db";

    /**
     * _id is INTEGER PRIMARY KEY, so it aliases the SQLite rowid and is filled in on insert. The
     * url and type columns are nullable, and insertEvent leaves them null.
     */
    private static final String SQL_CREATE_TABLE_EVENT =
            "CREATE TABLE " + DbContract.EventEntry.TABLE_NAME + " (" +
                    DbContract.EventEntry._ID + " INTEGER PRIMARY KEY NOT NULL, " +
                    DbContract.EventEntry.COLUMN_ID + " TEXT NOT NULL, " +
                    DbContract.EventEntry.COLUMN_EVENT_ID + " INTEGER NOT NULL, " +
                    DbContract.EventEntry.COLUMN_DESCRIPTION + " TEXT, " +
                    DbContract.EventEntry.COLUMN_LAST_MODIFIED + " INTEGER NOT NULL," +
                    DbContract.EventEntry.COLUMN_URL + " TEXT NULL," +
                    DbContract.EventEntry.COLUMN_TYPE + " TEXT NULL" +
                    ")";
    private static final String SQL_CREATE_TABLE_ATTENDEE =
            "CREATE TABLE " + DbContract.AttendeeEntry.TABLE_NAME + " (" +
                    DbContract.AttendeeEntry._ID + " INTEGER PRIMARY KEY NOT NULL, " +
                    DbContract.AttendeeEntry.COLUMN_EVENT_ID + " INTEGER NOT NULL, " +
                    DbContract.AttendeeEntry.COLUMN_BADGE + " TEXT, " +
                    DbContract.AttendeeEntry.COLUMN_NAME + " TEXT NOT NULL, " +
                    DbContract.AttendeeEntry.COLUMN_EXT_NO + " TEXT, " +
                    DbContract.AttendeeEntry.COLUMN_IS_REGISTERED + " INTEGER NOT NULL, " +
                    DbContract.AttendeeEntry.COLUMN_IS_REQUIRED + " INTEGER NOT NULL" +
                    ")";
    /**
     * has_fired defaults to 0, so a reminder row starts out not fired.
     */
    private static final String SQL_CREATE_TABLE_REMINDER =
            "CREATE TABLE " + DbContract.ReminderEntry.TABLE_NAME + " (" +
                    DbContract.ReminderEntry._ID + " INTEGER PRIMARY KEY NOT NULL, " +
                    DbContract.ReminderEntry.COLUMN_EVENT_ID + " INTEGER NOT NULL, " +
                    DbContract.ReminderEntry.COLUMN_MINUTES + " INTEGER NOT NULL, " +
                    DbContract.ReminderEntry.COLUMN_HAS_FIRED + " INTEGER NOT NULL DEFAULT 0" +
                    ")";
    /**
     * Every column except _id is NOT NULL, so insertOrUpdateCompanyCalendar must supply them all,
     * the guid included.
     */
    private static final String SQL_CREATE_TABLE_COMPANY_CALENDAR =
            "CREATE TABLE " + DbContract.CompanyCalendarEntry.TABLE_NAME + " (" +
                    DbContract.CompanyCalendarEntry._ID + " INTEGER PRIMARY KEY NOT NULL, " +
                    DbContract.CompanyCalendarEntry.COLUMN_ID + " TEXT NOT NULL, " +
                    DbContract.CompanyCalendarEntry.COLUMN_NAME + " TEXT NOT NULL, " +
                    DbContract.CompanyCalendarEntry.COLUMN_COMPANY_CODE + " TEXT NOT NULL, " +
                    DbContract.CompanyCalendarEntry.COLUMN_SITE + " TEXT NOT NULL, " +
                    DbContract.CompanyCalendarEntry.COLUMN_LANGUAGE + " TEXT NOT NULL, " +
                    DbContract.CompanyCalendarEntry.COLUMN_LAST_MODIFIED + " INTEGER NOT NULL" +
                    ")";
    private static final String SQL_CREATE_TABLE_SYSTEM_DETAIL =
            "CREATE TABLE " + DbContract.SystemDetail.TABLE_NAME + " (" +
                    DbContract.SystemDetail._ID + " INTEGER PRIMARY KEY NOT NULL, " +
                    DbContract.SystemDetail.COLUMN_ID + " TEXT NOT NULL, " +
                    DbContract.SystemDetail.COLUMN_NAME + " TEXT NOT NULL, " +
                    DbContract.SystemDetail.COLUMN_LAST_UPDATE + " INTEGER NOT NULL" +
                    ")";

    public DbHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // This runs only when the database file does not exist yet, and it creates all five tables
        // at DB_VERSION.
        db.execSQL(SQL_CREATE_TABLE_EVENT);
        db.execSQL(SQL_CREATE_TABLE_ATTENDEE);
        db.execSQL(SQL_CREATE_TABLE_REMINDER);
        db.execSQL(SQL_CREATE_TABLE_COMPANY_CALENDAR);
        db.execSQL(SQL_CREATE_TABLE_SYSTEM_DETAIL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // oldVersion and newVersion are not used, so every table is passed to DbUtils on every
        // version change, whatever the step.
        DbUtils.onUpgrade(db, SQL_CREATE_TABLE_EVENT, DbContract.EventEntry.TABLE_NAME);
        DbUtils.onUpgrade(db, SQL_CREATE_TABLE_ATTENDEE, DbContract.AttendeeEntry.TABLE_NAME);
        DbUtils.onUpgrade(db, SQL_CREATE_TABLE_REMINDER, DbContract.ReminderEntry.TABLE_NAME);
        DbUtils.onUpgrade(db, SQL_CREATE_TABLE_COMPANY_CALENDAR, DbContract.CompanyCalendarEntry.TABLE_NAME);
        DbUtils.onUpgrade(db, SQL_CREATE_TABLE_SYSTEM_DETAIL, DbContract.SystemDetail.TABLE_NAME);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Swapping the arguments has no effect because onUpgrade ignores both versions. A
        // downgrade therefore takes exactly the upgrade path.
        onUpgrade(db, newVersion, oldVersion);
    }

    /*** GENERAL */

    public void clearDb()
    {
        SQLiteDatabase db = getWritableDatabase();
        // Child rows are removed before events. The system_detail table is not touched, so its
        // rows remain after clearing.
        db.delete(DbContract.AttendeeEntry.TABLE_NAME, null, null);
        db.delete(DbContract.ReminderEntry.TABLE_NAME, null, null);
        db.delete(DbContract.EventEntry.TABLE_NAME, null, null);
        db.delete(DbContract.CompanyCalendarEntry.TABLE_NAME, null, null);
        db.close();
    }

    /*** EVENT */

    public boolean insertEvent(long eventId, String guid, String description, Calendar lastModified)
    {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.EventEntry.COLUMN_EVENT_ID, eventId);
        // guid must not be null because it is trimmed. A null description is stored as NULL
        // instead of being trimmed.
        values.put(DbContract.EventEntry.COLUMN_ID, guid.trim());
        values.put(DbContract.EventEntry.COLUMN_DESCRIPTION, description == null ? null : description.trim());
        // The time is stored as epoch milliseconds.
        values.put(DbContract.EventEntry.COLUMN_LAST_MODIFIED, lastModified.getTimeInMillis());

        long newRowId = db.insert(DbContract.EventEntry.TABLE_NAME, null, values);
        db.close();
        // SQLiteDatabase.insert returns -1 on failure, so this is true only when a row was
        // written.
        return newRowId != -1;
    }

    public Cursor getAllEvents()
    {
        SQLiteDatabase db = getReadableDatabase();

        // All columns of all events are returned in no defined order.
        return db.query(DbContract.EventEntry.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    public Cursor getEventByEventId(long eventId)
    {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                DbContract.EventEntry.TABLE_NAME,
                null,
                DbContract.EventEntry.COLUMN_EVENT_ID + "=?",
                new String[]{String.valueOf(eventId)},
                null,
                null,
                null
        );
        // The cursor is already moved onto the first match, or past the end when there is none.
        // Callers read the current row instead of calling moveToNext first.
        cursor.moveToNext();
        return cursor;
    }

    public Cursor getEventsByGUID(String guid)
    {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                DbContract.EventEntry.TABLE_NAME,
                null,
                DbContract.EventEntry.COLUMN_ID + "=?",
                new String[]{guid},
                null,
                null,
                null
        );
        // This uses the same positioning as getEventByEventId: the cursor sits on the first row
        // with this guid.
        cursor.moveToNext();
        return cursor;
    }

    public boolean deleteEventById(long eventId)
    {
        SQLiteDatabase db = getWritableDatabase();

        int count;
        String selection;
        // One argument array serves all three deletes because each selection has exactly one
        // placeholder.
        String[] selectionArgs = {String.valueOf(eventId)};

        // Delete associated reminders
        selection = DbContract.ReminderEntry.COLUMN_EVENT_ID + "=?";
        // Reminders and attendees are deleted even if no event row with this event_id exists.
        db.delete(
                DbContract.ReminderEntry.TABLE_NAME,
                selection,
                selectionArgs);

        // Delete associated attendees
        selection = DbContract.AttendeeEntry.COLUMN_EVENT_ID + "=?";
        db.delete(
                DbContract.AttendeeEntry.TABLE_NAME,
                selection,
                selectionArgs);

        // Now delete the event itself
        selection = DbContract.EventEntry.COLUMN_EVENT_ID + "=?";

        count = db.delete(
                DbContract.EventEntry.TABLE_NAME,
                selection,
                selectionArgs);

        db.close();
        // This is true only when exactly one event row was removed. No match or duplicate event_id
        // rows give false, but the child rows are gone either way.
        return count == 1;
    }

    public boolean deleteAllEvent() {
        SQLiteDatabase db = getWritableDatabase();

        int count;

        // Delete associated reminders
        db.delete(DbContract.ReminderEntry.TABLE_NAME, null, null);

        // Delete associated attendees
        db.delete(DbContract.AttendeeEntry.TABLE_NAME, null, null);

        // Delete all event
        count = db.delete(DbContract.EventEntry.TABLE_NAME, null, null);

        db.close();
        // This is false when the event table was already empty, even though the child tables were
        // still cleared.
        return count > 0;
    }

    /*** ATTENDEE */

    public boolean insertAttendee(long eventId, String badge, String name, String extNo, boolean isRegistered, boolean isRequired)
    {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.AttendeeEntry.COLUMN_EVENT_ID, eventId);
        // Optional text fields are trimmed only when present. name is required by the schema and
        // must not be null.
        values.put(DbContract.AttendeeEntry.COLUMN_BADGE, badge == null ? null : badge.trim());
        values.put(DbContract.AttendeeEntry.COLUMN_NAME, name.trim());
        values.put(DbContract.AttendeeEntry.COLUMN_EXT_NO, extNo == null ? null : extNo.trim());
        // The booleans are stored as 1 or 0 to match the INTEGER flag columns.
        values.put(DbContract.AttendeeEntry.COLUMN_IS_REGISTERED, isRegistered ? 1 : 0);
        values.put(DbContract.AttendeeEntry.COLUMN_IS_REQUIRED, isRequired ? 1 : 0);

        long newRowId = db.insert(DbContract.AttendeeEntry.TABLE_NAME, null, values);

        db.close();

        return newRowId != -1;
    }

    public Cursor getAttendeesByEventId(long eventId)
    {
        SQLiteDatabase db = getReadableDatabase();

        // Results are limited to the default projection and sorted by attendee name.
        return db.query(DbContract.AttendeeEntry.TABLE_NAME,
                DbContract.AttendeeEntry.DEFAULT_PROJECTION,
                DbContract.AttendeeEntry.COLUMN_EVENT_ID + "=?",
                new String[]{String.valueOf(eventId)},
                null,
                null,
                DbContract.AttendeeEntry.COLUMN_NAME);
    }

    public Cursor getSelectableAttendeesByEventId(long eventId) {
        SQLiteDatabase db = getReadableDatabase();

        // An attendee is selectable when it has a badge or its registered flag is set. The text
        // '1' matches the stored integer 1 through the column's INTEGER affinity, so a row with no
        // badge and flag 1 is returned, and one with flag 0 is not.
        return db.query(DbContract.AttendeeEntry.TABLE_NAME,
                DbContract.AttendeeEntry.DEFAULT_PROJECTION,
                DbContract.AttendeeEntry.COLUMN_EVENT_ID + "=? AND (" + DbContract.AttendeeEntry.COLUMN_BADGE + " NOT NULL OR " + DbContract.AttendeeEntry.COLUMN_IS_REGISTERED + "='1')",
                new String[]{String.valueOf(eventId)},
                null,
                null,
                DbContract.AttendeeEntry.COLUMN_NAME);
    }

    public Cursor getAttendeesByIds(long[] ids)
    {
        SQLiteDatabase db = getReadableDatabase();

        // The ids are turned into strings for DbUtils.makeSQLiteInClause. Because the selection
        // arguments are null, the returned clause must carry the values itself.
        String[] stringIds = new String[ids.length];
        for (int i = 0; i < stringIds.length; i++)
        {
            stringIds[i] = String.valueOf(ids[i]);
        }

        return db.query(
                DbContract.AttendeeEntry.TABLE_NAME,
                DbContract.AttendeeEntry.DEFAULT_PROJECTION,
                DbUtils.makeSQLiteInClause(DbContract.AttendeeEntry._ID, stringIds),
                null,
                null,
                null,
                DbContract.AttendeeEntry.COLUMN_NAME);
    }

    /*** REMINDER */

    public boolean insertReminder(long eventId, int minutes)
    {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.ReminderEntry.COLUMN_EVENT_ID, eventId);
        values.put(DbContract.ReminderEntry.COLUMN_MINUTES, minutes);
        // Writing 0 explicitly gives the same result as the column default.
        values.put(DbContract.ReminderEntry.COLUMN_HAS_FIRED, 0);

        long newRowId = db.insert(DbContract.ReminderEntry.TABLE_NAME, null, values);

        db.close();

        return newRowId != -1;
    }

    public boolean setReminderHasFired(long eventId)
    {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.ReminderEntry.COLUMN_HAS_FIRED, 1);
        // Every reminder row of the event is marked fired.
        int count = db.update(DbContract.ReminderEntry.TABLE_NAME,
                values,
                DbContract.ReminderEntry.COLUMN_EVENT_ID + "=?",
                new String[]{String.valueOf(eventId)});

        db.close();

        // This is true only when exactly one row changed. For example, an event with two reminders
        // returns false even though both were updated.
        return count == 1;
    }

    public Cursor getAllReminders()
    {
        SQLiteDatabase db = getReadableDatabase();

        return db.query(DbContract.ReminderEntry.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    public Cursor getReminderByEventId(long eventId)
    {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(DbContract.ReminderEntry.TABLE_NAME,
                null,
                DbContract.ReminderEntry.COLUMN_EVENT_ID + "=?",
                new String[]{String.valueOf(eventId)},
                null,
                null,
                null);
        // The cursor is left on the first reminder of the event, or past the end when the event
        // has none.
        cursor.moveToNext();
        return cursor;
    }

    /*** COMPANY CALENDAR */

    public Cursor getCompanyCalendarById(String id)
    {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(DbContract.CompanyCalendarEntry.TABLE_NAME,
                null,
                DbContract.CompanyCalendarEntry.COLUMN_ID + "=?",
                new String[] {id},
                null,
                null,
                null);
        // The cursor is left on the matching calendar row, if there is one.
        // insertOrUpdateCompanyCalendar rewinds it with moveToFirst anyway.
        cursor.moveToNext();
        return cursor;
    }

    public Cursor getCompanyCalendarsByLanguage(String language, boolean defaultFallback)
    {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery;
        String[] selectionArgs;

        // With fallback on, the query returns the rows in the requested language plus every row of
        // a site that has nothing in that language. For example, if site A has "en" and "fr" and
        // site B has only "en", asking for "fr" returns A/fr and B/en.
        if (defaultFallback)
        {
            selectQuery = "SELECT * FROM " + DbContract.CompanyCalendarEntry.TABLE_NAME + " WHERE (" + DbContract.CompanyCalendarEntry.COLUMN_SITE + " NOT IN (" + "SELECT " + DbContract.CompanyCalendarEntry.COLUMN_SITE + " FROM " + DbContract.CompanyCalendarEntry.TABLE_NAME + " WHERE " + DbContract.CompanyCalendarEntry.COLUMN_LANGUAGE + " = ?" + ")) OR (" + DbContract.CompanyCalendarEntry.COLUMN_LANGUAGE + " = ?)";
            selectionArgs = new String[] {language, language};
        }
        else
        {
            // Without fallback, only calendars stored in exactly this language are returned.
            selectQuery = "SELECT * FROM " + DbContract.CompanyCalendarEntry.TABLE_NAME +
                    " WHERE " + DbContract.CompanyCalendarEntry.COLUMN_LANGUAGE + " = ?";
            selectionArgs = new String[] {language};
        }

        // language is bound as an argument, once or twice, not concatenated into the SQL.
        return db.rawQuery(selectQuery, selectionArgs);
    }

    public boolean insertOrUpdateCompanyCalendar(String id,
                                                 String name,
                                                 String companyCode,
                                                 String site,
                                                 String language,
                                                 Calendar lastModified)
    {
        SQLiteDatabase db = getWritableDatabase();

        boolean res = false;
        ContentValues values = new ContentValues();
        // The values are prepared before the lookup. guid is added only in the insert branch
        // because the update finds the row by guid.
        values.put(DbContract.CompanyCalendarEntry.COLUMN_LAST_MODIFIED, lastModified.getTimeInMillis());
        values.put(DbContract.CompanyCalendarEntry.COLUMN_NAME, name.trim());
        values.put(DbContract.CompanyCalendarEntry.COLUMN_COMPANY_CODE, companyCode.trim());
        values.put(DbContract.CompanyCalendarEntry.COLUMN_SITE, site.trim());
        values.put(DbContract.CompanyCalendarEntry.COLUMN_LANGUAGE, language.trim());

        // Looked up by the trimmed id, as insert stores it; the cursor is closed before db.
        Cursor cursor = getCompanyCalendarById(id.trim());
        if (cursor.moveToFirst())
        {
            // Exist - do update
            long lastModifiedInMillis = cursor.getLong(cursor.getColumnIndex(DbContract.CompanyCalendarEntry.COLUMN_LAST_MODIFIED));

            // Only do update when the data time is more recent
            if (lastModified.getTimeInMillis() > lastModifiedInMillis)
            {
                int count = db.update(
                        DbContract.CompanyCalendarEntry.TABLE_NAME,
                        values,
                        DbContract.CompanyCalendarEntry.COLUMN_ID + "=?",
                        new String[] {id.trim()}
                );
                // This is true only when exactly one row with this guid was updated.
                res = count == 1;
            }
        }
        else
        {
            values.put(DbContract.CompanyCalendarEntry.COLUMN_ID, id.trim());

            long newRowId = db.insert(
                    DbContract.CompanyCalendarEntry.TABLE_NAME,
                    null,
                    values
            );
            res = newRowId != -1;
        }

        cursor.close();
        db.close();
        return res;
    }

    /*** SYSTEM DETAIL */

    public Cursor getSystemDetailById(String id)
    {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                DbContract.SystemDetail.TABLE_NAME,
                null,
                DbContract.SystemDetail.COLUMN_ID + "=?",
                new String[] {id},
                null,
                null,
                null);
        cursor.moveToNext();
        return cursor;
    }

    public Cursor getAllSystemDetails()
    {
        SQLiteDatabase db = getReadableDatabase();

        return db.query(DbContract.SystemDetail.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    public boolean insertOrUpdateSystemDetail(String id,
                                              String name,
                                              Calendar lastUpdate)
    {
        SQLiteDatabase db = getWritableDatabase();

        boolean res = false;
        ContentValues values = new ContentValues();
        // name is stored untrimmed here, while the id is trimmed for both the lookup and the
        // insert.
        values.put(DbContract.SystemDetail.COLUMN_NAME, name);
        values.put(DbContract.SystemDetail.COLUMN_LAST_UPDATE, lastUpdate.getTimeInMillis());

        Cursor cursor = getSystemDetailById(id.trim());
        // An existing row is always overwritten. Unlike company calendars, there is no check on
        // timestamps.
        if (cursor.moveToFirst())
        {
            // Exist - do update
            int count = db.update(
                    DbContract.SystemDetail.TABLE_NAME,
                    values,
                    DbContract.SystemDetail.COLUMN_ID + "=?",
                    new String[] {id.trim()}
            );
            res = count == 1;
        }
        else
        {
            values.put(DbContract.SystemDetail.COLUMN_ID, id.trim());

            long newRowId = db.insert(
                    DbContract.SystemDetail.TABLE_NAME,
                    null,
                    values
            );
            // A new row gets its trimmed id, and the call returns true unless insert reported -1.
            res = newRowId != -1;
        }

        cursor.close();
        db.close();
        return res;
    }
}
