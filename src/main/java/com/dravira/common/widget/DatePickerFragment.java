/*
 * Shows a date picker dialog that starts at the date of the Calendar passed in the arguments under
 * "calendar". The chosen date goes, with the "id" argument, to the host activity when that
 * activity implements OnDateSetCallback.
 */
package com.dravira.common.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	public interface OnDateSetCallback
	{
		public void onDateSet(int id, int year, int month, int day);
	}
	
	private int viewId;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Calendar c = (Calendar) getArguments().getSerializable("calendar");
		viewId = getArguments().getInt("id");
		
		int year = c.get(Calendar.YEAR);
		// The month is zero-based, as in Calendar.MONTH, and onDateSet hands it on in the same
		// form.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{	
		if (getActivity() instanceof OnDateSetCallback)
			((OnDateSetCallback) getActivity()).onDateSet(viewId, year, month, day);
	}
}
