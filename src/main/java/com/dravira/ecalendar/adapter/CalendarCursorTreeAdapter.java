package com.dravira.ecalendar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;

/**
 * Groups carry a name ("group") and a calendar selection ("query"); the children are the
 * calendars that selection finds. Child rows are CheckedTextViews, so the list's choice mode
 * checks them.
 */
public class CalendarCursorTreeAdapter extends CursorTreeAdapter {

	/**
	 * Kept because getChildrenCursor gets no context to query with.
	 */
	private Context mContext;

	public CalendarCursorTreeAdapter(Cursor cursor, Context context) {
		super(cursor, context);
		mContext = context;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Asked for when a group's children are needed; each group's stored selection is run again
		// as its own query.
		return CalendarHelper.getCalendarsByUserQuery(mContext, groupCursor.getString(groupCursor.getColumnIndex("query")));
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		// Not attached here; the parent supplies layout params and the list adds the view.
		return LayoutInflater.from(context).inflate(R.layout.row_calendar_group, parent, false);
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndex("group")));
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.row_calendar, parent, false);
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		TextView tvName = (TextView) view.findViewById(android.R.id.text1);
		tvName.setText(cursor.getString(cursor.getColumnIndex(CalendarHelper.COLUMN_CALENDAR_DISPLAY_NAME)));

		// A square of the calendar's colour before the name, as high as the text.
		ColorDrawable color = new ColorDrawable(cursor.getInt(cursor.getColumnIndex(CalendarHelper.COLUMN_CALENDAR_COLOR)));
		// setCompoundDrawables uses the drawable's bounds and a ColorDrawable has no intrinsic
		// size, so without bounds no square is drawn.
		color.setBounds(0, 0, tvName.getLineHeight(), tvName.getLineHeight());
		tvName.setCompoundDrawables(color, null, null, null);
	}
}
