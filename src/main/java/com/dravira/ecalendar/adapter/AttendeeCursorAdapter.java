package com.dravira.ecalendar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

/**
 * Attendee rows (columns name, ext_no, is_required): the name in text1, bold when required, and
 * the extension number in text2, hidden when there is none.
 */
public class AttendeeCursorAdapter extends ResourceCursorAdapter {

	public AttendeeCursorAdapter(Context context, int layout, Cursor c) {
		// Flags 0 means no content observer; a new cursor must be swapped in to refresh.
		super(context, layout, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Missing columns give index -1 and the read fails, so the cursor must carry name, ext_no
		// and is_required.
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String extNo = cursor.getString(cursor.getColumnIndex("ext_no"));
		// Only exactly 1 is bold; 0, 2 or a null read as 0 are normal.
		boolean isRequired = cursor.getInt(cursor.getColumnIndex("is_required")) == 1;

		TextView tvName = (TextView) view.findViewById(android.R.id.text1);
		tvName.setText(name);
		tvName.setTypeface(null, isRequired ? Typeface.BOLD : Typeface.NORMAL);

		TextView tvExtNo = (TextView) view.findViewById(android.R.id.text2);
		tvExtNo.setText(extNo);
		// Null and empty both hide the line, so the row shows the name alone.
		tvExtNo.setVisibility(TextUtils.isEmpty(extNo) ? View.GONE : View.VISIBLE);
	}
}
