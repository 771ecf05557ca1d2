/*
 * Shows a 24-hour time picker dialog that starts at the hour and minute of the Calendar argument
 * "calendar". The chosen time goes, together with the "id" argument, to the host activity when
 * that activity implements OnTimeSetCallback.
 */
package com.dravira.common.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
	public interface OnTimeSetCallback
	{
		public void onTimeSet(int id, int hour, int minute);
	}
	
	private int viewId;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Calendar c = (Calendar) getArguments().getSerializable("calendar");
		viewId = getArguments().getInt("id");
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		return new TimePickerDialog(getActivity(), this, hour, minute, true);
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hour, int minute)
	{
		// An activity that does not implement the callback gets nothing, and the chosen time is
		// dropped.
		if (getActivity() instanceof OnTimeSetCallback)
			((OnTimeSetCallback) getActivity()).onTimeSet(viewId, hour, minute);
	}
}
