/*
 * Lists calendars in three expandable groups and lets the user check which ones are displayed. The
 * groups are the fixed company appointment calendar, the company holiday calendars for the current
 * language, and the user's own calendars. Each row of the group cursor carries a selection string
 * in its "query" column for the tree adapter. Checked calendar ids are saved to the
 * "display_calendar" preference and read back to restore the checks. On create the activity makes
 * sure "My Appointments" exists, restores the checks and, if online, starts a sync whose
 * completion rebuilds the groups and restores the checks again.
 */
package com.dravira.ecalendar.activity;

import android.app.ExpandableListActivity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.dravira.common.DbUtils;
import com.dravira.common.Utils;
import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.adapter.CalendarCursorTreeAdapter;
import com.dravira.ecalendar.asynctask.SyncCompanyCalendarsAndEventsTask;
import com.dravira.ecalendar.db.DbHelper;

import java.util.Locale;

public class CalendarListActivity extends ExpandableListActivity implements ExpandableListView.OnGroupClickListener,
		SyncCompanyCalendarsAndEventsTask.SyncCompanyEventsDelegate {

	/**
	 * Not final: initData rebuilds it on each call, because it depends on the current language and
	 * the locally stored company calendars.
	 */
	private static String COMPANY_HOLIDAYS;
	private static final String MY_CALENDARS = "ownerAccount!='ASM eCalendar'";
	private static final String COMPANY_CALENDARS = "ownerAccount='ASM eCalendar' AND name='My Appointments'";
	
	private boolean mSelection;
	private CalendarCursorTreeAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUI();
		initData();
		CalendarHelper.insertCalendarIfNotExist(this, "My Appointments", Color.RED);
		loadPreference();
		getCompanyCalendar();
	}


	@Override
	protected void onDestroy() {
		savePreference();
		// Closes the group cursor last set through changeCursor in initData.
		mAdapter.getCursor().close();

		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calendar_list, menu);
		return true;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem itemSelectAll = menu.findItem(R.id.action_selectAll);
		itemSelectAll.setVisible(!mSelection);
		MenuItem itemDeselectAll = menu.findItem(R.id.action_deselectAll);
		itemDeselectAll.setVisible(mSelection);

		return true;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.action_selectAll:
		case R.id.action_deselectAll:
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				for (int j = 0; j < mAdapter.getChildrenCount(i); j++) {
					int position = WidgetUtils.getListViewPosition(getExpandableListView(), i, j);
					getExpandableListView().setItemChecked(position, !mSelection);
				}
			}
			updateMenu(!mSelection);
			savePreference();
			return true;
		case R.id.action_checkUpdate:
			new SyncCompanyCalendarsAndEventsTask(this, this).execute();
			return true;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}

	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Consuming every group click keeps the groups expanded as initData left them.
		return true;
	}
	
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Check state on the list view is kept by flat position, so the group and child pair is
		// converted first.
		int position = WidgetUtils.getListViewPosition(getExpandableListView(), groupPosition, childPosition);
		parent.setItemChecked(position, !parent.isItemChecked(position));
		updateMenu(WidgetUtils.getCheckedItemCount(getExpandableListView()) > 0);
		// Saving on every toggle keeps the preference in step with the checks even before
		// onDestroy runs.
		savePreference();
		return true;
	}

	
	@Override
	public void onSyncCompanyCompleted() {
		initData();
		loadPreference();
	}
	
	
	private void updateMenu(boolean selection) {
		mSelection = selection;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}
	
	
	private void initUI() {
		setTitle(R.string.title_activity_calendar_list);
		
		mAdapter = new CalendarCursorTreeAdapter(null, this);
    	setListAdapter(mAdapter);
    	
    	getExpandableListView().setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
    	getExpandableListView().setOnGroupClickListener(this);
    	getExpandableListView().setGroupIndicator(null);
	}
	
	
	private void initData() {
    	// Create cursor for group
    	String cols[] = new String[] { "_id", "group", "query" };
    	MatrixCursor groupCursor = new MatrixCursor(cols);
    	
    	// Company holiday calendars for the current language
    	COMPANY_HOLIDAYS = "ownerAccount='ASM eCalendar' AND name!='My Appointments' AND " 
    			+ DbUtils.makeSQLiteInClause("name", filterCompanyCalendarsByLanguage());
    			
    	// Add calendar groups
    	String[] groups = getResources().getStringArray(R.array.arrays_calendar_group);
    	String[] queries = new String[]{COMPANY_CALENDARS, COMPANY_HOLIDAYS, MY_CALENDARS};
    	
    	for (int i = 0; i < groups.length; i++) {
    		// Row i pairs the i-th entry of arrays_calendar_group with queries[i], so that array
    		// must list the groups in the same order and have at most three entries.
    		String[] values = new String[] { i + "" , groups[i], queries[i] };
    		groupCursor.addRow(values);
    	}
    	
    	// Set group cursor
    	mAdapter.changeCursor(groupCursor);
		mAdapter.notifyDataSetChanged();
		
		// Expand all groups
		for (int i = 0; i < groups.length; i++) {
			// Children of expanded groups are the ones with flat list positions, which the check
			// state and loadPreference rely on.
			getExpandableListView().expandGroup(i);
		}
	}
	
	
	private void getCompanyCalendar() {
		if (Utils.isOnline(this)) {
			new SyncCompanyCalendarsAndEventsTask(this, this).execute();
		}
	}

	
	private void loadPreference() {
		// Clears mSelection first; it turns true only when a stored id matches a child row.
		updateMenu(false);
		// Stored as space-separated ids; "-1" (none, or the lead of PrefHelper's list) matches no row.
		String[] ids = getSharedPreferences("Main", MODE_PRIVATE).getString("display_calendar", "-1").split(" ");
    		for (String s : ids) {
				// Each stored id is compared against every child of every group, and ids of
				// calendars no longer listed are skipped.
				long id = Long.parseLong(s);
				for (int i = 0; i < mAdapter.getGroupCount(); i++) {
					for (int j = 0; j < mAdapter.getChildrenCount(i); j++) {
						Cursor cursor = mAdapter.getChild(i, j);
						if (cursor.getLong(cursor.getColumnIndex("_id")) == id) {
				    		int position = WidgetUtils.getListViewPosition(getExpandableListView(), i, j);
							getExpandableListView().setItemChecked(position, true);
							updateMenu(true);
						}
					}
				}
			}
	}
	
	
	private void savePreference() {
		StringBuilder builder = new StringBuilder();
		SparseBooleanArray checked = getExpandableListView().getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			int position = checked.keyAt(i);
			if (checked.get(position)) {
				Cursor cursor = (Cursor) getExpandableListView().getItemAtPosition(position);
				builder.append(cursor.getLong(cursor.getColumnIndex("_id")) + " ");
			}
		}

		// An empty selection is written as -1 rather than an empty string, which loadPreference
		// could not pass to Long.parseLong.
		if (builder.length() == 0) {
			builder.append(-1);
		}
		String ids = builder.toString().trim();
		
		SharedPreferences.Editor editor = getSharedPreferences("Main", MODE_PRIVATE).edit();
		editor.putString("display_calendar", ids);
		// apply writes to disk in the background and returns at once.
		editor.apply();
	}
	
	
	private String[] filterCompanyCalendarsByLanguage() {
		// The placeholder stays the only entry when no company calendar matches the language, so
		// the IN clause never gets an empty list.
		String[] calendars = { "dummy" };
		
		DbHelper dbHelper = new DbHelper(this);
		Cursor cursor = dbHelper.getCompanyCalendarsByLanguage(AppUtils.getLanguageFromLocale(Locale.getDefault().getLanguage()), true);
		if (cursor.getCount() > 0) {
			calendars = new String[cursor.getCount()];
			for (int i = 0; i < cursor.getCount(); i++) {
				// The cursor starts before the first row, so moveToNext at the top of each pass
				// reads rows 0 to count-1 in turn.
				cursor.moveToNext();
				calendars[i] = AppUtils.getCompanyCalendarName(cursor.getString(cursor.getColumnIndex("site")), 
						cursor.getString(cursor.getColumnIndex("language")));
			}
		}
		cursor.close();
		dbHelper.close();
		
		return calendars;
	}
	
}
