/*
 * Builds and fills the event row layout for cursors of event instances. newEventView and
 * bindEventView are static, so EventAllDayCursorAdapter and EventCursorTreeAdapter reuse the same
 * row inflation and binding.
 */
package com.dravira.ecalendar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Rows of event instances: calendar colour, title and time range (or "All day"). The item id is
 * the instance _id.
 */
public class EventCursorAdapter extends CursorAdapter {

	public EventCursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return newEventView(context, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindEventView(view, context, cursor);
	}

	static View newEventView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.row_event, parent, false);
	}

	/**
	 * The cursor must carry the Instances TITLE, ALL_DAY, BEGIN and END columns, plus the calendar
	 * colour column named by CalendarHelper.
	 */
	static void bindEventView(View view, Context context, Cursor cursor) {
		String title = cursor.getString(cursor.getColumnIndex(Instances.TITLE));
		boolean allDay = cursor.getInt(cursor.getColumnIndex(Instances.ALL_DAY)) == 1;
		long begin = cursor.getLong(cursor.getColumnIndex(Instances.BEGIN));
		long end = cursor.getLong(cursor.getColumnIndex(Instances.END));
		int color = cursor.getInt(cursor.getColumnIndex(CalendarHelper.COLUMN_CALENDAR_COLOR));

		String time;
		if (allDay) {
			time = context.getString(R.string.all_day);
		} else {
			// BEGIN and END are epoch milliseconds, shown as 24-hour clock times in the default
			// time zone: 9:00 to 10:30 local gives "09:00 - 10:30". The date is not shown, so an
			// instance ending the next day reads, for example, "22:00 - 01:00".
			SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
			time = format.format(begin) + " - " + format.format(end);
		}

		((TextView) view.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(title) ? context.getString(R.string.no_title) : title);
		((TextView) view.findViewById(android.R.id.text2)).setText(time);
		view.findViewById(R.id.event_color).setBackgroundColor(color);
	}
}
