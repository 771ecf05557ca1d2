/*
 * Base screen for the calendar views. It applies the language chosen in preferences, builds the
 * shared options menu and the button bar used on API 10 and lower, and forwards navigation to
 * abstract methods that each subclass implements. Refreshing either asks the user to log in or
 * starts a company sync. When that sync completes, the UI is redrawn and a delta personal sync
 * follows, and its completion redraws again. The system menu item fetches a detail list; on
 * success a dialog lists the stored details so one can be picked to load its events.
 */
package com.dravira.ecalendar.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.dravira.common.ASMobile;
import com.dravira.common.Utils;
import com.dravira.common.widget.DatePickerFragment;
import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.asynctask.DeltaSyncPersonalEventsTask;
import com.dravira.ecalendar.asynctask.GetSystemDetailListTask;
import com.dravira.ecalendar.asynctask.GetSystemEventTask;
import com.dravira.ecalendar.asynctask.SyncCompanyCalendarsAndEventsTask;
import com.dravira.ecalendar.asynctask.SyncPersonalEventsTask;
import com.dravira.ecalendar.db.DbHelper;
import com.dravira.ecalendar.dialog.LoginDialogFragment;

import java.util.Locale;

public abstract class CalendarViewActivity extends FragmentActivity implements SyncCompanyCalendarsAndEventsTask.SyncCompanyEventsDelegate, SyncPersonalEventsTask.SyncPersonalEventsDelegate, View.OnClickListener, DatePickerFragment.OnDateSetCallback, GetSystemDetailListTask.GetSystemDetailDelegate {
	
	static boolean HAS_RUN_ONCE = false;
	private Locale mLocale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buttons);
		
		// The preference holds a tag such as "en", "pt-BR" or "zh-rTW". The regex splits on "-"
		// with an optional "r", so "zh-rTW" gives language "zh" and country "TW", while "en"
		// becomes a language-only locale.
		String lang = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_language_key), getString(R.string.pref_value_en));
		if (lang.contains("-r") || lang.contains("-"))
		{
			String[] langArr = lang.split("\\-(r)?");
		    mLocale = new Locale(langArr[0], langArr[1]);
		}
		else
		{
			mLocale = new Locale(lang);
		}
		
		WidgetUtils.setUserLocale(this, mLocale);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Locale newLocale;
		// The preference is reread on every resume, because it can change while this screen is
		// paused, for example from SettingsActivity. Only a change in the case-insensitive locale
		// string restarts the activity, so the new language takes effect.
		String lang = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_language_key), getString(R.string.pref_value_en));
		if (lang.contains("-r") || lang.contains("-"))
		{
			String[] langArr = lang.split("\\-(r)?");
		    newLocale = new Locale(langArr[0], langArr[1]);
		}
		else
		{
			newLocale = new Locale(lang);
		}
		
		if (!mLocale.toString().equalsIgnoreCase(newLocale.toString()))
		{
			mLocale = newLocale;
			WidgetUtils.restartActivity(this);
		}
		
		// Runs on every resume, so coming back from another screen redraws with current data.
		updateUI();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.common, menu);
		// On API 10 and lower these two items are hidden, because initButtonsMenu shows an
		// on-screen button bar with the same actions instead.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
			MenuItem miToday = menu.findItem(R.id.action_today);
			miToday.setVisible(false);
			
			MenuItem miView = menu.findItem(R.id.action_view);
			miView.setVisible(false);
		}

		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch (item.getItemId()) {
		case R.id.action_datePicker:
			showDatePicker();
			return true;
		case R.id.action_today:
			today();
			return true;
		case R.id.action_day:
			toDailyView();
			return true;
		case R.id.action_month:
			toMonthlyView();
			return true;
		case R.id.action_agenda:
			toAgendaView();
			return true;
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			// Settings breaks rather than returning, so the item also reaches the superclass
			// handler below.
			break;
		case R.id.action_refresh:
			refresh();
			return true;
		case R.id.action_system:
			// This activity is passed as the GetSystemDetailDelegate, and its
			// onUpdateSystemSuccessful shows the stored details.
			new GetSystemDetailListTask(this, this).execute();
			return true;
		default:
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
		
	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.bt_today:
			today();
			break;
		case R.id.bt_day:
			toDailyView();
			break;
		case R.id.bt_month:
			toMonthlyView();
			break;
		case R.id.bt_agenda:
			toAgendaView();
			break;
		}
	}
	
	protected abstract void today();
	protected abstract void toDailyView();
	protected abstract void toMonthlyView();
	protected abstract void toAgendaView();
	protected abstract void showDatePicker();
	protected abstract void updateUI();
	
	@Override
	public void onSyncCompanyCompleted(){
		
		updateUI();
		
		// Redraws with company data first, then chains a delta sync of personal events with this
		// activity as its second argument.
		new DeltaSyncPersonalEventsTask(this, this).execute();
	}	
	
	@Override
	public void onSyncPersonalCompleted(){
		updateUI();
	}

	@Override
	public void onUpdateSystemSuccessful(){
		showSystemDetail();
	}
		
	/**
	 * id names the button for the current view, which gets the pressed background. On newer
	 * releases the whole bar is hidden and the action bar menu is used instead. Call this after
	 * setContentView so that findViewById can find the buttons.
	 */
	protected final void initButtonsMenu(int id) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){				
			Button btToday = (Button) findViewById(R.id.bt_today);
			Button btDay = (Button) findViewById(R.id.bt_day);
			Button btMonth = (Button) findViewById(R.id.bt_month);
			Button btAgenda = (Button) findViewById(R.id.bt_agenda);
			
			btToday.setOnClickListener(this);
			btDay.setOnClickListener(this);
			btMonth.setOnClickListener(this);
			btAgenda.setOnClickListener(this);
			
			findViewById(id).setBackgroundResource(R.drawable.mini_button_pressed);
		}
		else {

			View buttons = findViewById(R.id.buttons);
			buttons.setVisibility(View.GONE);				
		}
	}
	
	protected final void refresh(){
		final SharedPreferences preferences = getSharedPreferences("Main", MODE_PRIVATE);
		// The user counts as verified only when the "valid" flag in the "Main" preferences is set
		// and ASMobile's secure code is not "-1". Otherwise the user must log in, which needs a
		// network connection; offline, a toast is shown instead.
		boolean hasVerified = preferences.getBoolean("valid", false) && (!ASMobile.getSecureCode(CalendarViewActivity.this).equals("-1"))? true :false;
		if(hasVerified) {
			new SyncCompanyCalendarsAndEventsTask(this, CalendarViewActivity.this).execute();
		}
		else {
			if (Utils.isOnline(this)){
				LoginDialogFragment dialog = new LoginDialogFragment();
				dialog.show(getSupportFragmentManager(), "login");
			}
			else
				Toast.makeText(this, R.string.message_no_network_connection, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showSystemDetail()
	{
		// Opens a cursor only to test for at least one row. The dialog opens its own cursor, so
		// this cursor and its helper are closed here.
		DbHelper mydb = new DbHelper(this);
		Cursor cCursor = mydb.getAllSystemDetails();
		if(cCursor.moveToFirst()){
			showSystemDetailDialog();
		}
		else{			
			Toast.makeText(this, R.string.no_system_detail, Toast.LENGTH_SHORT).show();	
		}
		cCursor.close();
		mydb.close();
	}
	
	private void showSystemDetailDialog()
	{
		// The helper and cursor stay open for the dialog's life and are closed when an item is
		// tapped or the dialog is cancelled.
		final DbHelper mydb = new DbHelper(this);
		final Cursor cCursor = mydb.getAllSystemDetails();	
		final String[] from = new String[] {"name"};
		final int[] to = new int[] { android.R.id.text1 };	
		// create adapter
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cCursor, from, to, 0);
		// create dialog builder
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// set cursor and on click listener
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getItem returns the adapter's own cursor moved to this row, so closing it closes
				// the dialog's cursor. changeCursor(null) then detaches it from the adapter, and
				// the event task runs with the row's id.
				final Cursor c = (Cursor) adapter.getItem(which);
				final String colId = c.getString(c.getColumnIndex("id"));
				c.close();
				mydb.close();
				adapter.changeCursor(null);				
				new GetSystemEventTask(CalendarViewActivity.this, null).execute(colId);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				adapter.changeCursor(null);
				mydb.close();
			}
		});
		// show dialog
		builder.show();				
	}
}
