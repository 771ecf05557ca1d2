/*
 * Pager of 240 monthly event lists centred on a start month: page 120 holds that month, page 0 the
 * month 120 months earlier and page 239 the month 119 months later. Each page's fragment and its
 * title come from the same month computation.
 */
package com.dravira.ecalendar.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dravira.common.widget.FragmentStatePagerWithCurrentAdapter;
import com.dravira.ecalendar.fragment.EventListFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * One page per month; page COUNT / 2 is the month given to the constructor (month is zero-based).
 */
public class EventListPagerAdapter extends FragmentStatePagerWithCurrentAdapter {

	public static final int COUNT = 240;

	private int mYear;
	private int mMonth;

	public EventListPagerAdapter(FragmentManager fm, Context context, int year, int month) {
		super(fm);
		mYear = year;
		mMonth = month;
	}

	@Override
	public Fragment getItemAtIndex(int index) {
		Calendar calendar = getMonth(index);
		return EventListFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	/**
	 * POSITION_NONE makes notifyDataSetChanged rebuild every page, so they query again.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
		return format.format(getMonth(position).getTime());
	}

	private Calendar getMonth(int position) {
		Calendar calendar = GregorianCalendar.getInstance();
		// clear drops the current time fields, and setting day 1 avoids end-of-month clamping, so
		// add moves by whole months only. With mMonth 11 and position 121, add(+1) lands on
		// January of the next year.
		calendar.clear();
		calendar.set(mYear, mMonth, 1);
		calendar.add(Calendar.MONTH, position - COUNT / 2);
		return calendar;
	}
}
