/*
 * Keeps app settings in the private "Main" SharedPreferences file, including the space-separated
 * list of calendar ids whose instances CalendarHelper shows.
 */
package com.dravira.ecalendar;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefHelper {

	public static final String NAME = "Main";
	
	public static final String VALID_LOGIN = "valid";

	public static final String AUTO_SYNC_ALARM = "autoSync_alarm";
	public static final String RUN_ONCE_RESET_DATA = "runOnce_clearCalendar";
	
	public static final String DISPLAY_CALENDAR = "display_calendar";

	/**
	 * Appends the id without checking for duplicates; starting from the default "-1", adding 5
	 * stores "-1 5".
	 */
	public static final void addDisplayCalendar(Context c, long id) {
		SharedPreferences prefs = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		String calNums = prefs.getString(DISPLAY_CALENDAR, "-1");

		SharedPreferences.Editor edit = prefs.edit();

		calNums += " " + id;
		edit.putString(DISPLAY_CALENDAR, calNums);

		edit.apply();
	}

	/**
	 * Splits the stored string on spaces, so "-1 5" gives [-1, 5]; with nothing stored the result
	 * is [-1], so the list is never empty.
	 */
	public static final Long[] getDisplayedCalendars(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		String calIn = prefs.getString(DISPLAY_CALENDAR, "-1");
		String[] calStr = calIn.split(" ");
		Long[] ret = new Long[calStr.length];
		for (int i = 0 ; i < calStr.length ; i++) {
			ret[i] = Long.parseLong(calStr[i]);
		}
		
		return ret;
	}
}
