/*
 * Lets the user check attendees of one event in a multiple-choice list and returns their ids. The
 * event id and the already selected ids come from the intent, and matching rows are checked at
 * start. mSelection records whether anything is checked and drives the menu: select all or
 * deselect all is shown depending on it, and Done is enabled only with a selection. Done returns
 * the checked rows' _id values as the "id" long array with RESULT_OK.
 */
package com.dravira.ecalendar.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.adapter.AttendeeSelectableCursorAdapter;
import com.dravira.ecalendar.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class AttendeeListActivity extends ListActivity {

	private AttendeeSelectableCursorAdapter mAdapter;
	private boolean mSelection;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		initData();
	}


	@Override
	protected void onDestroy() {
		// The adapter holds the cursor from the query made in initData, and it is closed here with
		// the activity.
		mAdapter.getCursor().close();

		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.attendee_list, menu);
		return true;
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem itemSelectAll = menu.findItem(R.id.action_selectAll);
		itemSelectAll.setVisible(!mSelection);
		MenuItem itemDeselectAll = menu.findItem(R.id.action_deselectAll);
		itemDeselectAll.setVisible(mSelection);
		MenuItem itemDone = menu.findItem(R.id.action_done);
		itemDone.setEnabled(mSelection);

		return true;
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.action_selectAll:
		case R.id.action_deselectAll:
			for (int i = 0; i < getListAdapter().getCount(); i++) {
				// One branch serves both menu items: with nothing checked every row is checked,
				// otherwise every row is unchecked, and mSelection flips to match.
				getListView().setItemChecked(i, !mSelection);
			}
			updateMenu(!mSelection);
			return true;
		case R.id.action_done:
			Intent intent = new Intent();
			intent.putExtra("id", getSelectedIds());
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// After the click has toggled the row, this recomputes whether any row is still checked.
		updateMenu(WidgetUtils.getCheckedItemCount(getListView()) > 0);
	}


	private void initData() {
		long id = getIntent().getLongExtra("id", -1);
		DbHelper dbHelper = new DbHelper(this);
    	mAdapter = new AttendeeSelectableCursorAdapter(this, R.layout.list_attendee_selection, dbHelper.getSelectableAttendeesByEventId(id));
    	setListAdapter(mAdapter);
    	dbHelper.close();
    	
    	// The caller must send a "selected" array, possibly empty. Each id is compared with every
    	// row's _id, and ids without a matching row are ignored.
    	long[] selectedIds = getIntent().getLongArrayExtra("selected");
    	boolean selection = false;
    	for (int i = 0; i < selectedIds.length; i++) {
    		for (int j = 0; j < mAdapter.getCount(); j++) {
    			Cursor cursor = (Cursor) mAdapter.getItem(j);
    			long attendeeId = cursor.getLong(cursor.getColumnIndex("_id"));
    			if (selectedIds[i] == attendeeId) {
    				getListView().setItemChecked(j, true);
    				selection = true;
    			}
    		}
		}
    	updateMenu(selection);
	}
	

	private void updateMenu(boolean selection) {
		mSelection = selection;
		// Before API 11 the menu is prepared each time it opens, so only newer versions need
		// invalidateOptionsMenu to pick up mSelection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}
	
	
	private long[] getSelectedIds() {
		List<Long> list = new ArrayList<Long>();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			int position = checked.keyAt(i);
			// Unchecked positions can stay in the array mapped to false, so each entry's value is
			// tested, not just its presence.
			if (checked.get(position)) {
				Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
				list.add(cursor.getLong(cursor.getColumnIndex("_id")));
			}
		}
		
		long[] ids = new long[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i);
		}
		
		return ids;
	}
	
}
