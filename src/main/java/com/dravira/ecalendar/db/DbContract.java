/*
 * Names the tables and columns of the app's SQLite database, with one nested holder per table, for
 * use by DbHelper. Each holder inherits _ID from BaseColumns. Event and company calendar rows also
 * carry their own text key in "guid", and system_detail rows carry one in "id". Attendee and
 * reminder rows point to an event through event_id, and DbHelper matches that value against the
 * event's event_id column, not its _ID.
 */
package com.dravira.ecalendar.db;

import android.provider.BaseColumns;

public class DbContract
{
    // Prevent instantiate this class
    private DbContract()
    {
    }

    /**
     * Declared abstract so that it is only used as a constant holder.
     */
    public static abstract class EventEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "event";
        public static final String COLUMN_ID = "guid";
        public static final String COLUMN_EVENT_ID = "event_id";
        public static final String COLUMN_DESCRIPTION = "description";
        /**
         * DbHelper stores this value as epoch milliseconds taken from a Calendar.
         */
        public static final String COLUMN_LAST_MODIFIED = "last_modified";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_TYPE = "type";
    }

    public static abstract class AttendeeEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "attendees";
        public static final String COLUMN_EVENT_ID = "event_id";
        public static final String COLUMN_BADGE = "badge";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_EXT_NO = "ext_no";
        /**
         * The is_registered and is_required flags are stored as INTEGER 0 or 1.
         */
        public static final String COLUMN_IS_REGISTERED = "is_registered";
        public static final String COLUMN_IS_REQUIRED = "is_required";

        /**
         * Lists every attendee column in table order, including _ID, so attendee cursors can be
         * mapped back to rows for getAttendeesByIds.
         */
        public static final String[] DEFAULT_PROJECTION = {_ID, COLUMN_EVENT_ID, COLUMN_BADGE, COLUMN_NAME, COLUMN_EXT_NO, COLUMN_IS_REGISTERED, COLUMN_IS_REQUIRED};
    }

    public static abstract class ReminderEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "reminders";
        public static final String COLUMN_EVENT_ID = "event_id";
        public static final String COLUMN_MINUTES = "minutes";
        /**
         * 0 means the reminder has not fired yet, and 1 means it has.
         */
        public static final String COLUMN_HAS_FIRED = "has_fired";
    }

    public static abstract class CompanyCalendarEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "company_calendars";
        public static final String COLUMN_ID = "guid";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_COMPANY_CODE = "company_code";
        public static final String COLUMN_SITE = "site";
        public static final String COLUMN_LANGUAGE = "language";
        /**
         * Newer incoming values replace a stored calendar only when their time is greater than
         * this one.
         */
        public static final String COLUMN_LAST_MODIFIED = "last_modified";
    }

    public static abstract class SystemDetail implements BaseColumns
    {
        public static final String TABLE_NAME = "system_detail";

        /**
         * The key column here is named "id", unlike the "guid" used by events and company
         * calendars.
         */
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_LAST_UPDATE = "last_update";
    }
}
