/*
 * Shows events as a horizontally paged list with one page per month, starting from the "year" and
 * "month" intent extras or else the current month. Each navigation action first reads the year and
 * month of the fragment on the current page. It then either moves the pager by a month difference
 * or opens the daily or monthly view for that month and finishes. Selecting a page sets the title
 * from the adapter's page title, and updateUI asks the adapter to refresh its pages.
 */
package com.dravira.ecalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dravira.common.DateTimeUtils;
import com.dravira.common.widget.DatePickerFragment;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.adapter.EventListPagerAdapter;
import com.dravira.ecalendar.fragment.EventListFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AgendaViewActivity extends CalendarViewActivity implements ViewPager.OnPageChangeListener {
	
	private ViewPager mPager;
	private EventListPagerAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pager);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(this);

		initButtonsMenu(R.id.bt_agenda);
		
		Calendar calendar = GregorianCalendar.getInstance();
		int year = getIntent().getIntExtra("year", calendar.get(Calendar.YEAR));
		int month = getIntent().getIntExtra("month", calendar.get(Calendar.MONTH));
		
		mPagerAdapter = new EventListPagerAdapter(getSupportFragmentManager(), this, year, month);
		mPager.setAdapter(mPagerAdapter);
		// Starts in the middle of the adapter's COUNT pages, which leaves pages on both sides of
		// the initial month to swipe to.
		mPager.setCurrentItem(EventListPagerAdapter.COUNT / 2);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.action_view).setIcon(android.R.drawable.ic_menu_agenda);
		return true;
	}


	@Override
	public void onDateSet(int requestCode, int year, int monthOfYear, int dayOfMonth) {
		EventListFragment fragment = (EventListFragment) mPagerAdapter.getFragment(mPager.getCurrentItem());
		
		// The target page is the current index plus the difference of the two julianMonth values;
		// the picked day of month plays no part. For example, a difference of 2 moves two pages
		// forward and -1 moves one page back.
		int calMonth = DateTimeUtils.julianMonth(fragment.getMonth(), fragment.getYear());		
		int giveMonth = DateTimeUtils.julianMonth(monthOfYear, year);
		
		int itemOffset = (giveMonth - calMonth);
		int item = mPager.getCurrentItem() + itemOffset;	
		mPager.setCurrentItem(item);
	}


	@Override
	protected void today() {
		EventListFragment fragment = (EventListFragment) mPagerAdapter.getFragment(mPager.getCurrentItem());
		
		int calMonth = DateTimeUtils.julianMonth(fragment.getMonth(), fragment.getYear());
		// Same offset calculation as onDateSet, but using today's date instead of the picked one.
		int todayMonth = DateTimeUtils.julianMonth(GregorianCalendar.getInstance());
		
		int itemOffset = (todayMonth - calMonth);
		int item = mPager.getCurrentItem() + itemOffset;	
		mPager.setCurrentItem(item);
	}


	@Override
	protected void toDailyView() {
		EventListFragment fragment = (EventListFragment) mPagerAdapter.getFragment(mPager.getCurrentItem());
		int calYear = fragment.getYear();
		int calMonth = fragment.getMonth();
    	
		Calendar calendar = GregorianCalendar.getInstance();
		// Only year, month and day are set, so this is day 1 of the shown month at the current
		// clock time.
		calendar.set(calYear, calMonth, 1);
    	
    	long millis = calendar.getTimeInMillis();
    	// The zone's offset at that time, daylight saving included.
    	int gmtOffset = calendar.getTimeZone().getOffset(millis) / 1000;
    	// Time.getJulianDay takes the offset in seconds, hence the millisecond offset divided by
    	// 1000 above.
    	int julianDay = Time.getJulianDay(millis, gmtOffset);
    	
    	Intent intent = new Intent(this, DailyViewActivity.class);
        // CLEAR_TOP reuses a DailyViewActivity already in the task and drops the activities above
        // it; finish() removes this one as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("day", julianDay);
		startActivity(intent);		
		
		finish();	
	}


	@Override
	protected void toMonthlyView() {
		EventListFragment fragment = (EventListFragment) mPagerAdapter.getFragment(mPager.getCurrentItem());
		int calYear = fragment.getYear();
		int calMonth = fragment.getMonth();

    	Intent intent = new Intent(this, MonthlyViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("year", calYear);
    	intent.putExtra("month", calMonth);
    	// The monthly view always opens on day 1 of the page's month.
    	intent.putExtra("day", 1);
    	startActivity(intent);
		
		finish();
	}


	@Override
	protected void toAgendaView() {
		// Do nothing
	}


	@Override
	protected void showDatePicker() {
		EventListFragment fragment = (EventListFragment) mPagerAdapter.getFragment(mPager.getCurrentItem());
		int calYear = fragment.getYear();
		int calMonth = fragment.getMonth();

		Calendar calendar = GregorianCalendar.getInstance();
    	// The picker opens on day 1 of the shown month, and the whole Calendar travels as a
    	// Serializable argument.
    	calendar.set(calYear, calMonth, 1);
    	
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("calendar", calendar);
    	
    	DialogFragment newFragment = new DatePickerFragment();
    	newFragment.setArguments(bundle);
	    newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	
	@Override
	protected void updateUI() {
		mPager.getAdapter().notifyDataSetChanged();
	}

	
	@Override
	public void onPageScrollStateChanged(int state) {
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}


	@Override
	public void onPageSelected(int position) {
		// Keeps the activity title in step with the visible month page.
		setTitle(mPager.getAdapter().getPageTitle(position));
	}
}
