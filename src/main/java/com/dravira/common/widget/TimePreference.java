package com.dravira.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.dravira.common.R;

import java.util.Locale;

/**
 * A {@link DialogPreference} that provides a user with the ability to select a
 * time of day. The selected time is stored as a string in the format HH:mm
 * (24-hour format).
 * 
 * The associated XML declaration must have an entry for the key {@code android:defaultValue} that specifies the default
 * time in the format HH:mm.
 * 
 * e.g.
 * 
 * <pre>
 * {@code
 * <com.dravira.common.widget.TimePreference
 *     android:defaultValue="08:00" android:key="timePref"
 *     android:title="Set Weekday Time" />
 * }
 * </pre>
 * 
 * The default value can be retrieved via {@link SharedPreferences}: <blockquote>
 * 
 * <pre>
 * String time = preferences.getString(&quot;timePref&quot;, &quot;08:00&quot;);
 * </pre>
 * 
 * </blockquote>
 */
public class TimePreference extends DialogPreference {
	private static int getHour(String time) {
		String[] pieces = time.split(":");

		return (Integer.parseInt(pieces[0]));
	}

	private static int getMinute(String time) {
		String[] pieces = time.split(":");

		return (Integer.parseInt(pieces[1]));
	}

	private TimePicker mPicker = null;

	private int mHour = 0;
	private int mMinute = 0;

	/**
	 * The OK and Cancel button texts come from this library's string resources.
	 */
	public TimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		
		setPositiveButtonText(ctxt.getText(R.string.ok));
		setNegativeButtonText(ctxt.getText(R.string.cancel));
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new TimePicker(getContext());

		mPicker.setIs24HourView(true);

		return (mPicker);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		// mPicker exists here because onCreateDialogView runs before this.
		mPicker.setCurrentHour(mHour);
		mPicker.setCurrentMinute(mMinute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Clearing focus first commits a value still being typed into the picker, which
			// getCurrentHour would otherwise miss.
			mPicker.clearFocus();

			mHour = mPicker.getCurrentHour();
			mMinute = mPicker.getCurrentMinute();

			String time = String.format(Locale.getDefault(), "%02d:%02d", mHour,
					mMinute);

			// The time is saved only if the change listener accepts it; mHour and mMinute are
			// updated either way.
			if (callChangeListener(time)) {
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return (a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time;

		// Without a persisted value and with no XML default this falls back to midnight; when
		// restoreValue is false the default must be non-null or toString throws.
		if (restoreValue) {
			if (defaultValue == null) {
				time = getPersistedString("00:00");
			} else {
				time = getPersistedString(defaultValue.toString());
			}
		} else {
			time = defaultValue.toString();
		}

		// Parsing expects "H:m" with numeric parts; any other format throws.
		mHour = getHour(time);
		mMinute = getMinute(time);
	}

	public String getTime() {
		return String.format(Locale.getDefault(), "%02d:%02d", mHour, mMinute);
	}
}
