/*
 * Composes and sends a reminder for the event whose id comes in the "id" extra. The message is
 * prefilled from the event's title and location. AttendeeListActivity returns the chosen attendee
 * ids, whose names then fill the recipient field. Sending looks up each chosen attendee's badge
 * and runs RemindAttendeesTask with the message followed by the badges, and the task's onAlertSent
 * callback closes the screen. From API 11 on, sending is done from the options menu; on API 10 and
 * below it is done from an on-screen button.
 */
package com.dravira.ecalendar.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.asynctask.RemindAttendeesTask;
import com.dravira.ecalendar.db.DbHelper;

public class AlertAttendeeActivity extends Activity implements View.OnClickListener, RemindAttendeesTask.AlertDelegate {

	private final static int REQUEST_SELECT_RECIPIENT = 0;
	
	private Button btSelect, btSend;
	private EditText etName, etMessage;
	
	private long mEventId;
	private long[] mAttendeeIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alert_attendee);

		initUI();
		initData();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The send item's enabled state depends on the recipient field, so the menu is rebuilt
			// whenever the screen comes back, for example after the recipient picker.
			invalidateOptionsMenu();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Up to API 10 no options menu is shown; the send button in the layout takes its place.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return false;
		}

		getMenuInflater().inflate(R.menu.alert_attendee, menu);
		return true;
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem itemSend = menu.findItem(R.id.action_send);
		
		// Send is enabled only once the recipient field holds text.
		if (TextUtils.isEmpty(etName.getText())) {
			itemSend.setEnabled(false);
		} else {
			itemSend.setEnabled(true);
		}
		
		return true;
	}

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_send:
			send();
			return true;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_select:
			Intent attendeeIntent = new Intent(this, AttendeeListActivity.class);
			attendeeIntent.putExtra("id", mEventId);
			// Passes the current selection so that the picker can pre-check those attendees.
			attendeeIntent.putExtra("selected", mAttendeeIds);
			startActivityForResult(attendeeIntent, REQUEST_SELECT_RECIPIENT);
			break;
		case R.id.bt_send:
			send();
			break;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELECT_RECIPIENT:
			if (resultCode == RESULT_OK) {
				mAttendeeIds = data.getLongArrayExtra("id");
				// If no attendee row matches the ids, the name lookup returns null and the field
				// shows empty.
				etName.setText(getNamesFromAttendeeIds(mAttendeeIds));
			}
			break;
		}
	}


	@Override
	public void onAlertSent() {
		finish();
	}


	private void initUI() {
		btSelect = (Button) findViewById(R.id.bt_select);
		btSend = (Button) findViewById(R.id.bt_send);
		etName = (EditText) findViewById(R.id.et_recipient);
		etMessage = (EditText) findViewById(R.id.et_message);
		
		btSelect.setOnClickListener(this);
		btSend.setOnClickListener(this);
		
		// Hide send button if it's not Android 2.3
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			btSend.setVisibility(View.GONE);
		}
	}

	
	private void initData() {
		// Starts with an empty array rather than null, so both the picker extra and send() get a
		// valid array.
		mAttendeeIds = new long[]{};
		mEventId = getIntent().getLongExtra("id", -1);
		
		Cursor cursor = CalendarHelper.getEventById(this, mEventId);
    	String eventTitle = cursor.getString(cursor.getColumnIndex("title"));
    	String eventLocation = cursor.getString(cursor.getColumnIndex("eventLocation"));
    	cursor.close();
		
		StringBuilder format = new StringBuilder();
		// Uses positional arguments: %1$s is the title and %2$s the location, which is added only
		// when present. For example, title "Review" without a location gives "Review has started.
		// Please join."
		format.append("%1$s has started");
		
		if (TextUtils.isEmpty(eventTitle)) {
			// A blank title is replaced by the no_title string so the message never begins with an
			// empty name.
			eventTitle = getString(R.string.no_title);
		}
		
		if (!TextUtils.isEmpty(eventLocation)) {
			format.append(" at %2$s");
		}
		format.append(". Please join.");
		
		String message = TextUtils.isEmpty(eventLocation) 
				? String.format(format.toString(), eventTitle)
				: String.format(format.toString(), eventTitle, eventLocation);
		etMessage.setText(message);
	}

	
	private void send() {
		if (!TextUtils.isEmpty(etMessage.getText())) {
			String[] recipients = getBadgesFromAttendeeIds(mAttendeeIds);
			// Slot 0 holds the message and slots 1 to n hold the badges, the argument layout
			// RemindAttendeesTask receives; two attendees give a three-element array.
			String[] parms = new String[recipients.length + 1]; 
			System.arraycopy(recipients, 0, parms, 1, recipients.length);
			parms[0] = etMessage.getText().toString();
			
			new RemindAttendeesTask(this, this).execute(parms);
		} else {
			Toast.makeText(this, R.string.message_empty_feedback, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Joins the names in cursor order with "; " (for example "A; B"), and returns null when the
	 * query yields no rows.
	 */
	private String getNamesFromAttendeeIds(long[] ids) {
		StringBuilder names = new StringBuilder();
		
		DbHelper dbHelper = new DbHelper(this);
		Cursor cursor = dbHelper.getAttendeesByIds(ids);
		
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				if (i > 0) {
					names.append("; ");
				}
				names.append(name);
				cursor.moveToNext();
			}
		} else {
			names = null;
		}
		cursor.close();
		dbHelper.close();
		
		return names!= null ? names.toString() : null;
	}
	
	
	private String[] getBadgesFromAttendeeIds(long[] ids) {
		// The array is sized by the requested ids and filled in cursor order. If fewer rows come
		// back, the trailing entries stay null.
		String[] badges = new String[ids.length];
		
		DbHelper dbHelper = new DbHelper(this);
		Cursor cursor = dbHelper.getAttendeesByIds(ids);
		
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				badges[i] = cursor.getString(cursor.getColumnIndex("badge"));
				cursor.moveToNext();
			}
		}
		cursor.close();
		dbHelper.close();
		
		return badges;
	}
}
