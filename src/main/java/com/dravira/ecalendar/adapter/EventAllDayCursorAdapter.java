package com.dravira.ecalendar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * The all-day instances of one day, in the same rows as EventCursorAdapter. The item id is the
 * instance _id.
 */
public class EventAllDayCursorAdapter extends CursorAdapter {

	public EventAllDayCursorAdapter(Context context, Cursor c) {
		// Flags 0: no content observer, so refreshing needs a new cursor; the cursor needs the
		// columns bindEventView reads.
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return EventCursorAdapter.newEventView(context, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Shared binding keeps all-day rows identical to timed ones.
		EventCursorAdapter.bindEventView(view, context, cursor);
	}
}
