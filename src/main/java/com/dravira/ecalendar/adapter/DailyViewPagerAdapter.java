package com.dravira.ecalendar.adapter;

import android.content.Context;
import android.text.format.Time;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dravira.common.widget.FragmentStatePagerWithCurrentAdapter;
import com.dravira.ecalendar.fragment.DailyViewFragment;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One page per day; page COUNT / 2 is the day given to the constructor and each page is one day
 * further.
 */
public class DailyViewPagerAdapter extends FragmentStatePagerWithCurrentAdapter {

	/**
	 * Positions 0 to 3649 cover 1825 days before the start day to 1824 after it.
	 */
	public static final int COUNT = 3650;

	private int mJulianDay;

	public DailyViewPagerAdapter(FragmentManager fm, Context context, int julianDay) {
		super(fm);
		mJulianDay = julianDay;
	}

	@Override
	public Fragment getItemAtIndex(int index) {
		return DailyViewFragment.newInstance(getJulianDay(index));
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
		Time t = new Time();
		t.setJulianDay(getJulianDay(position));
		SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault());
		// setJulianDay sets local midnight; toMillis(true) ignores the daylight-saving flag when
		// converting.
		return format.format(t.toMillis(true));
	}

	private int getJulianDay(int position) {
		// With start day J, position 1825 gives J and position 1826 gives J + 1.
		return mJulianDay + position - COUNT / 2;
	}
}
