/*
 * Shows one calendar event. It loads the instance row from the calendar provider, falling back to
 * a lookup by event id, then fills the header, dates, location, calendar name, attendees, reminder
 * and description. Events whose owner account equals a fixed name are company events: their
 * attendees, reminder and description come from the local DbHelper database, while other events
 * read them from the provider through CalendarHelper. The options menu, which leads to alerting
 * attendees, appears only when the event is a company event, has selectable attendees and is in
 * progress, as worked out at the end of initData.
 */
package com.dravira.ecalendar.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.adapter.AttendeeCursorAdapter;
import com.dravira.ecalendar.db.DbHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EventDetailActivity extends Activity implements View.OnClickListener{
	
	private LinearLayout layoutHeader;
	private LinearLayout layoutAttendee;
	private LinearLayout layoutReminder;
	private LinearLayout layoutDescription;
	private TextView tvTitle;
	private TextView tvDate;
	private TextView tvLocation;
	private TextView tvCalendar;
	private TextView tvReminder;
	private TextView tvDescription;
	private ListView listAttendee;
	
	private AttendeeCursorAdapter mAdapter;
	
	/**
	 * Event id taken from the instance row. It keys the attendee, reminder and description lookups
	 * and is passed to AlertAttendeeActivity.
	 */
	private long mEventId;
	/**
	 * True from the reminder time before begin until the end; set at the end of initData.
	 */
	private boolean mIsInProgress;
	private boolean mIsCompanyEvent;
	private boolean mHasAttendee;
	private boolean mHasSelectableAttendee;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detail);		
				
		initUI();
		initData();
	}
	
	@Override
	protected void onDestroy(){		
		// Closes whatever cursor the attendee adapter holds. For a company event with attendees,
		// this is the database cursor left open for the list.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The flags come from initData, which onCreate runs first. Returning false shows no menu.
		if(mIsInProgress && mIsCompanyEvent && mHasSelectableAttendee) {
			getMenuInflater().inflate(R.menu.event_detail, menu);
			return true;
		} else {
			return false;
		}		
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch(item.getItemId()) {
		
		case R.id.action_alert:
			
			Intent intent = new Intent(this, AlertAttendeeActivity.class);
			intent.putExtra("id", mEventId);
			startActivity(intent);
			return true;

		default:
	        return super.onMenuItemSelected(featureId, item);
		}
	}
				
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
		case R.id.tv_title:
			
			TextView tv = (TextView) v;
			// Shows the full title text in a toast when the title is tapped.
			Toast.makeText(this, tv.getText(), Toast.LENGTH_SHORT).show();
			break;
		}
	}
		
	private void initUI(){	
		
		layoutHeader = (LinearLayout) findViewById(R.id.layout_header);
		layoutAttendee = (LinearLayout) findViewById(R.id.layout_attendee);
		layoutReminder = (LinearLayout) findViewById(R.id.layout_reminder);
		layoutDescription = (LinearLayout) findViewById(R.id.layout_description);
		tvTitle = (TextView) findViewById(R.id.tv_title);	
		tvTitle.setOnClickListener(this);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvLocation = (TextView) findViewById(R.id.tv_location);
		tvCalendar = (TextView) findViewById(R.id.tv_calendar);
		tvReminder = (TextView) findViewById(R.id.tv_reminder);
		tvDescription = (TextView) findViewById(R.id.tv_description);
		listAttendee = (ListView) findViewById(R.id.list_attendee);
	}
	
	private void initData(){
		
		// Both extras default to 0. The instance id is tried first, and the event id lookup is
		// used only when that returns no rows.
		long instanceId = getIntent().getLongExtra("id", 0);		
		long eventId = getIntent().getLongExtra("event_id", 0);
				
		Cursor instancesCursor = CalendarHelper.getInstanceById(this, instanceId);
		if (instancesCursor.getCount() <= 0) {
			instancesCursor.close();
			instancesCursor = CalendarHelper.getInstanceByEventId(this, eventId);
		}
		
		mEventId = instancesCursor.getLong(instancesCursor.getColumnIndex("event_id"));		
		// This flag decides, for attendees, reminder and description below, whether the local
		// database or the provider is read.
		mIsCompanyEvent = instancesCursor.getString(instancesCursor.getColumnIndex("ownerAccount")).equals("ASM eCalendar");
		
		int eventColor = instancesCursor.getInt(instancesCursor.getColumnIndex(CalendarHelper.COLUMN_CALENDAR_COLOR));		
		String title = instancesCursor.getString(instancesCursor.getColumnIndex("title"));
		boolean isAllDay = instancesCursor.getInt(instancesCursor.getColumnIndex("allDay")) == 1;		
		long beginTime = instancesCursor.getLong(instancesCursor.getColumnIndex("begin"));
		long endTime = instancesCursor.getLong(instancesCursor.getColumnIndex("end"));
		String location = instancesCursor.getString(instancesCursor.getColumnIndex("eventLocation"));

		// The calendar's display name is looked up by the instance's calendar_id.
		Cursor calsCursor = CalendarHelper.getCalendarsByUserQuery(this, "_id=" + instancesCursor.getLong(instancesCursor.getColumnIndex("calendar_id")));
		calsCursor.moveToFirst();
		String calName = calsCursor.getString(calsCursor.getColumnIndex(CalendarHelper.COLUMN_CALENDAR_DISPLAY_NAME));
		calsCursor.close();
		
		// An empty title shows a placeholder string, and an empty location hides its view.
		title = TextUtils.isEmpty(title)? getString(R.string.no_title) : title;		
		if(TextUtils.isEmpty(location)) {
			tvLocation.setVisibility(View.GONE);
			location = "";
		}		
				
		StringBuilder strDateBuilder = new StringBuilder();
		Calendar cBegin = GregorianCalendar.getInstance();
		Calendar cEnd = GregorianCalendar.getInstance();
		
		cBegin.setTimeInMillis(beginTime);
		cEnd.setTimeInMillis(endTime);
				
		if(isAllDay) {
			
			// All-day times are stored as UTC midnight; removing the zone's offset makes them local
			// midnight, so local formatting shows the right date.
			cBegin.add(GregorianCalendar.MILLISECOND, -cBegin.getTimeZone().getOffset(cBegin.getTimeInMillis())); // Time zone offset to GMT
			cEnd.add(GregorianCalendar.MILLISECOND, -cBegin.getTimeZone().getOffset(cEnd.getTimeInMillis()));
			
			// All-day ends are exclusive, so one day is taken off. A one-day event ends at the
			// next midnight; after this step its end equals its begin, so only one date is shown.
			cEnd.add(GregorianCalendar.DAY_OF_MONTH, -1);
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
			strDateBuilder.append(dateFormat.format(cBegin.getTime()));
			if(cEnd.after(cBegin))
				strDateBuilder.append(" - " + dateFormat.format(cEnd.getTime()));			
		} else {
			
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			
			// Day of year and year together tell whether both times fall on the same local date.
			// If so, the date is shown once with a time range such as "09:00 - 10:30"; when begin
			// equals end, only the start time is shown.
			if(cBegin.get(GregorianCalendar.DAY_OF_YEAR) == cEnd.get(GregorianCalendar.DAY_OF_YEAR)
					&& cBegin.get(GregorianCalendar.YEAR) == cEnd.get(GregorianCalendar.YEAR)) {
				// Same day are case
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
				strDateBuilder.append(dateFormat.format(cBegin.getTime()) + ", " + timeFormat.format(cBegin.getTime()));
				if(!(beginTime == endTime))
					strDateBuilder.append(" - " + timeFormat.format(cEnd.getTime()));
			} else {
				// Diff day are case, ignore century + year
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, HH:mm", Locale.getDefault());
				strDateBuilder.append(dateFormat.format(cBegin.getTime()) + " - " +  dateFormat.format(cEnd.getTime()));
			}
		}
	
		layoutHeader.setBackgroundColor(eventColor);
		tvTitle.setText(title);
		tvDate.setText(strDateBuilder.toString());
		tvLocation.setText(location);
		tvCalendar.setText(calName);
				
		mAdapter = new AttendeeCursorAdapter(this, R.layout.list_attendee, null);
		
		if(mIsCompanyEvent) {
			
			DbHelper mydb = new DbHelper(this);
			Cursor attendeesCursor = mydb.getAttendeesByEventId(mEventId);
			// With rows this cursor goes to the adapter and is closed via changeCursor(null) in
			// onDestroy; without rows it is closed here.
			mHasAttendee = attendeesCursor.getCount() > 0;
						
			if(mHasAttendee) {
				
				mAdapter.changeCursor(attendeesCursor);
				listAttendee.setAdapter(mAdapter);
			} else {
				layoutAttendee.setVisibility(View.GONE);
				attendeesCursor.close();
			}
			
			Cursor selectableAttendeesCursor = mydb.getSelectableAttendeesByEventId(mEventId);
			mHasSelectableAttendee = selectableAttendeesCursor.getCount() > 0;
			
			selectableAttendeesCursor.close();
			mydb.close();
		} else {
						
			Cursor attendeesCursor = CalendarHelper.getAttendeesByEventId(this, mEventId);		
			if(attendeesCursor.moveToFirst()) {
				
				// Provider attendees are rebuilt as rows for the same adapter. The name falls back
				// to the email when empty, ext_no is null, is_required is 0, and the row index
				// serves as _id.
				String[] newCol = new String[] {"_id", "name", "ext_no", "is_required"};
				MatrixCursor matrixCursor = new MatrixCursor(newCol);	
				
				for(int i=0; i<attendeesCursor.getCount(); i++) {
					
					String name = attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeName"));
					String email = attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeEmail"));
					name = TextUtils.isEmpty(name)? email : name;
					
					matrixCursor.addRow(new Object[] { i, name, null, 0});
					attendeesCursor.moveToNext();
				}
				mAdapter.changeCursor(matrixCursor);
				listAttendee.setAdapter(mAdapter);
			} else {
				layoutAttendee.setVisibility(View.GONE);
			}
			// The source cursor is closed in both branches, since the MatrixCursor holds its own
			// copy of the rows.
			attendeesCursor.close();
		}
		// Sets the list's height from its rows.
		WidgetUtils.setListViewHeightBasedOnChildren(listAttendee);

		// -1 stands for no reminder; a found row supplies its minutes instead.
		int minutes = -1;
		
		if(mIsCompanyEvent) {
			
			DbHelper mydb = new DbHelper(this);
			Cursor reminderCursor = mydb.getReminderByEventId(mEventId);
			minutes = reminderCursor.getCount() > 0? reminderCursor.getInt(reminderCursor.getColumnIndex("minutes")) : -1;	
			reminderCursor.close();
			mydb.close();
		} else {
			Cursor reminderCursor = CalendarHelper.getReminderByEventId(EventDetailActivity.this, mEventId);
			minutes = reminderCursor.getCount() > 0? reminderCursor.getInt(reminderCursor.getColumnIndex("minutes")) : -1;	
			reminderCursor.close();
		}
		
		if(minutes >= 0) {
			
			// Splits the minutes into days, hours and minutes. 90 gives 1 hour and 30 minutes, 45
			// gives minutes only, and 120 gives 2 hours with the zero minutes left out.
			int hours = minutes / 60;
			int remainingMinutes = minutes % 60;
			int days = hours / 24;
			hours = hours % 24;
			
			StringBuilder strReminderBuilder = new StringBuilder();
			
			if(days > 0) {
				strReminderBuilder.append(days + getString(R.string.unit_day));				
			}
			if(hours > 0) {
				strReminderBuilder.append(hours + getString(R.string.unit_hour));
			}
			// When there are days, the minutes are always appended. With hours only, they appear
			// only when non-zero. With neither, the minutes are shown alone, so a reminder of 0
			// reads as zero minutes before.
			if(days > 0 || hours > 0 & remainingMinutes > 0) {
				strReminderBuilder.append(remainingMinutes + getString(R.string.unit_minute));
			} else if(days == 0 && hours == 0) {
				strReminderBuilder.append(remainingMinutes + getString(R.string.unit_minute));
			}
			
			strReminderBuilder.append(getString(R.string.before));
			tvReminder.setText(strReminderBuilder.toString());
		} else {			
			layoutReminder.setVisibility(View.GONE);
		}
		
		String description = "";
		// Company descriptions come from the event row in the local database and are trimmed;
		// provider descriptions come from the instance row. In both cases newlines become <br/> so
		// Html.fromHtml keeps the line breaks, and empty text hides the section.
		if(mIsCompanyEvent) {
			
			DbHelper mydb = new DbHelper(this);
			Cursor eventCursor = mydb.getEventByEventId(mEventId);

			if(eventCursor.getCount() > 0){
				description = eventCursor.getString(eventCursor.getColumnIndex("description"));
				if(description != null)
					description = description.trim();
				if(!TextUtils.isEmpty(description))
					tvDescription.setText(Html.fromHtml(description.replace("\n", "<br/>")));
				else
					layoutDescription.setVisibility(View.GONE);
			} else {
				layoutDescription.setVisibility(View.GONE);
			}
			eventCursor.close();
			mydb.close();
		
		} else {
			description = instancesCursor.getString(instancesCursor.getColumnIndex("description"));		
			if(!TextUtils.isEmpty(description))
				tvDescription.setText(Html.fromHtml(description.replace("\n", "<br/>")));
			else
				layoutDescription.setVisibility(View.GONE);	
		}	
		
		//Check if is in Progress
		if(minutes > 0)
			cBegin.add(GregorianCalendar.MINUTE, -minutes);
		// The all-day end was moved back one day for display; the event runs to its exclusive end.
		if(isAllDay)
			cEnd.add(GregorianCalendar.DAY_OF_MONTH, 1);
		
		Calendar now = GregorianCalendar.getInstance();
		
		// In progress from the reminder time (begin minus minutes) until the end.
		if(now.after(cBegin) && now.before(cEnd))
			mIsInProgress = true;
		else
			mIsInProgress = false;	
		
		// The instance cursor stays open until here because the provider description is read from
		// it above.
		instancesCursor.close();
	}	
}
