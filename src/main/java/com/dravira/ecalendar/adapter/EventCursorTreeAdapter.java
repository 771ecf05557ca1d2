/*
 * Expandable list of days. Each group row shows a date heading built from a Julian day number, and
 * expanding a group queries CalendarHelper for that day's instances. The instances are drawn with
 * EventCursorAdapter's shared event row.
 */
package com.dravira.ecalendar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Instances;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Groups are Julian days (column "julian" of the group cursor); the children of a group are that
 * day's instances on the displayed calendars, ordered by start.
 */
public class EventCursorTreeAdapter extends CursorTreeAdapter {

	private Context mContext;

	public EventCursorTreeAdapter(Cursor cursor, Context context) {
		super(cursor, context);
		mContext = context;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		int julian = groupCursor.getInt(groupCursor.getColumnIndex("julian"));
		// Using the same Julian day as start and end limits the query to that single day, and
		// Instances.BEGIN sorts the children by start time.
		return CalendarHelper.getInstancesByStartEndJulianDate(mContext, julian, julian, null, Instances.BEGIN);
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.row_day_header, parent, false);
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		Time t = new Time();
		// setJulianDay puts the Time at the start of that day, and toMillis(true) gives its
		// instant while ignoring the daylight flag. The heading then shows that day's weekday,
		// month and day number.
		t.setJulianDay(cursor.getInt(cursor.getColumnIndex("julian")));
		SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
		((TextView) view.findViewById(android.R.id.text1)).setText(format.format(t.toMillis(true)));
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		return EventCursorAdapter.newEventView(context, parent);
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		EventCursorAdapter.bindEventView(view, context, cursor);
	}
}
