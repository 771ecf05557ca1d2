/*
 * Preference screen that keeps each summary current and re-arms the auto-sync alarm when its
 * switch or period changes. Clicks on four action entries open screens or start a sync. The change
 * listener is registered in onResume and removed in onPause, so changes made while the screen is
 * hidden only show through the full summary refresh on the next resume.
 */
package com.dravira.ecalendar.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dravira.common.AboutActivity;
import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.AlarmUtils;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.asynctask.SyncPersonalEventsTask;

import java.text.DateFormat;
import java.util.Date;

/**
 * Settings screen over R.xml.settings. A language change is applied by CalendarViewActivity when
 * it resumes.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// These four keys must exist in R.xml.settings, because findPreference returns null for a
		// missing key and this call would then throw.
		findPreference(getString(R.string.pref_calendars_key)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_syncAll_key)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_feedback_key)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_about_key)).setOnPreferenceClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WidgetUtils.setSummaryAll(this, getPreferenceScreen(), null);
		// Runs before the listener is registered, so it also covers a timestamp written while the
		// screen was paused.
		updateLastUpdated();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Updates the summary of the changed entry first, for every key, before the key-specific
		// handling below.
		WidgetUtils.onSharedPreferenceChanged(this, sharedPreferences, key, null);

		if (key.equals(getString(R.string.pref_autoSync_key)) || key.equals(getString(R.string.pref_autoSyncPeriod_key))) {
			// setAutoSync arms nothing for "never", so cancelling first turns auto sync off.
			AlarmUtils.cancelAutoSync(this);
			AlarmUtils.setAutoSync(this);
		} else if (key.equals(getString(R.string.pref_lastUpdated_key))) {
			updateLastUpdated();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals(getString(R.string.pref_calendars_key))) {
			startActivity(new Intent(this, CalendarListActivity.class));
		} else if (key.equals(getString(R.string.pref_syncAll_key))) {
			new SyncPersonalEventsTask(this, null).execute();
		} else if (key.equals(getString(R.string.pref_feedback_key))) {
			startActivity(new Intent(this, FeedbackActivity.class));
		} else if (key.equals(getString(R.string.pref_about_key))) {
			AboutActivity.startActivity(this, R.layout.activity_about);
		} else {
			// Unknown keys report the click as unhandled, so the preference's default behaviour
			// still runs.
			return false;
		}
		return true;
	}

	/**
	 * The last update is stored as a millisecond string, or "never" after the data was cleared.
	 */
	private void updateLastUpdated() {
		Preference pref = findPreference(getString(R.string.pref_lastUpdated_key));
		// Reads through the preference's own SharedPreferences, the same store the change listener
		// watches.
		String value = pref.getSharedPreferences().getString(pref.getKey(), null);
		if (value == null || value.equals(getString(R.string.pref_value_never))) {
			pref.setSummary(R.string.pref_lastUpdated_never);
		} else {
			// Any other value must be a decimal millisecond count. For example, "0" shows the
			// epoch in the device's medium date and short time format, while non-numeric text
			// makes parseLong throw NumberFormatException.
			pref.setSummary(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(Long.parseLong(value))));
		}
	}
}
