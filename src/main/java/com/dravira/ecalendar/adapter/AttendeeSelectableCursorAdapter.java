package com.dravira.ecalendar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

/**
 * Attendees to pick from: the layout's root is a CheckedTextView (android.R.id.text1) so the
 * list's multiple choice mode checks the rows; the item id is the attendee _id.
 */
public class AttendeeSelectableCursorAdapter extends ResourceCursorAdapter {

	public AttendeeSelectableCursorAdapter(Context context, int layout, Cursor c) {
		// CursorAdapter needs an "_id" column; its value is the item id the list reports for
		// checked rows.
		super(context, layout, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndex("name")));
	}
}
