/*
 * Day view that pages through days with a ViewPager. The adapter is anchored at the Julian day
 * passed as the "day" extra, or today if none is given, and the pager starts at the middle page,
 * so each page index is that day plus a signed offset. A jump to a picked date or to today is
 * computed as a day difference from the shown page. Switching to month or agenda view passes the
 * shown date on and finishes this screen.
 */
package com.dravira.ecalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dravira.common.widget.DatePickerFragment;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.adapter.DailyViewPagerAdapter;
import com.dravira.ecalendar.fragment.DailyViewFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DailyViewActivity extends CalendarViewActivity implements ViewPager.OnPageChangeListener {
	
	private ViewPager mPager;
	private DailyViewPagerAdapter mPagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pager);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(this);

		initButtonsMenu(R.id.bt_day);
		
		Calendar calendar = GregorianCalendar.getInstance();
		// Julian day of today from the zone's offset now in seconds, daylight saving included.
		int today = Time.getJulianDay(calendar.getTimeInMillis(), calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 1000);		
		int intentDay = getIntent().getIntExtra("day", today);
		
		mPagerAdapter = new DailyViewPagerAdapter(getSupportFragmentManager(), 
				DailyViewActivity.this, 
				intentDay);	
		mPager.setAdapter(mPagerAdapter);

		// Starting in the middle leaves COUNT / 2 pages to scroll back and forward from the anchor
		// day.
		mPager.setCurrentItem(DailyViewPagerAdapter.COUNT / 2);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		MenuItem miView = menu.findItem(R.id.action_view);
		miView.setIcon(android.R.drawable.ic_menu_day);  

		return true;
	}
	
	@Override
	public void onDateSet(int requestCode, int year, int monthOfYear, int dayOfMonth){
								
		Time t = new Time();
		// Time.set takes the month counting from 0. normalize(false) then fills the remaining
		// fields before the Julian day is taken.
		t.set(dayOfMonth, monthOfYear, year);
		t.normalize(false);		
		int day = Time.getJulianDay(t.toMillis(true), t.gmtoff);
		
		Time shown = getFragmentDateTime();		
		int shownDay = Time.getJulianDay(shown.toMillis(true), shown.gmtoff);
		
		// The move is the day difference from the shown page. If index 500 shows Julian day
		// 2460000 and 2460003 is picked, the offset is 3 and the new index is 503.
		int offset = day - shownDay;
		int newIndex = mPager.getCurrentItem() + offset;
		
		mPager.setCurrentItem(newIndex);
	}
	
	@Override
	protected void today(){
		Time t = new Time();
		t.setToNow();
		// Uses the same difference-based jump as onDateSet, with the current moment as the target
		// day.
		int today = Time.getJulianDay(t.toMillis(true), t.gmtoff);
		
		Time shown = getFragmentDateTime();		
		int shownDay = Time.getJulianDay(shown.toMillis(true), shown.gmtoff);
		
		int offset = today - shownDay;
		int newIndex = mPager.getCurrentItem() + offset;
		
		mPager.setCurrentItem(newIndex);
	}
	
	@Override
	protected void toDailyView(){
	}	
	
	@Override
	protected void toMonthlyView(){
		
		Time fragTime = getFragmentDateTime();		
		
		Intent intent = new Intent(DailyViewActivity.this, MonthlyViewActivity.class);
		// With CLEAR_TOP and finish(), this screen leaves the stack. The month view gets the shown
		// date as year, month (Time's 0-based field) and day of month.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("year", fragTime.year);
		intent.putExtra("month", fragTime.month);
		intent.putExtra("day", fragTime.monthDay);
		startActivity(intent);
		finish();				
	}
		
	@Override
	protected void toAgendaView(){
		
		Time fragTime = getFragmentDateTime();			
		
		Intent intent = new Intent(DailyViewActivity.this, AgendaViewActivity.class);
		// The agenda view gets only the year and month of the shown day.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
		intent.putExtra("year", fragTime.year);
		intent.putExtra("month", fragTime.month);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void updateUI(){	
		// Asks the pager adapter to refresh its pages after a sync or on resume.
		mPager.getAdapter().notifyDataSetChanged();
	}		
	
	@Override
	protected void showDatePicker(){
		
		Time fragTime = getFragmentDateTime();
		Calendar cal = GregorianCalendar.getInstance();
		// The Calendar is set to the shown day and passed whole as a serializable argument, so the
		// picker opens on that day.
		cal.setTimeInMillis(fragTime.toMillis(true));
		
		Bundle args = new Bundle();
		args.putSerializable("calendar", cal);

		DialogFragment datePickerFragment =  new DatePickerFragment();
		datePickerFragment.setArguments(args);
		datePickerFragment.show(getSupportFragmentManager(), "datePicker");		
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		// Keeps the window title in step with the page, using the adapter's title for that
		// position.
		setTitle(mPager.getAdapter().getPageTitle(position));
	}
	
	private Time getFragmentDateTime(){		
		// Reads the date back from the fragment at the current index, so the result follows
		// whichever page is shown. The returned Time holds that fragment's Julian day.
		DailyViewFragment frag = (DailyViewFragment) mPagerAdapter.getFragment(mPager.getCurrentItem());	
				
		int julianDay = frag.getJulianDay();
		
		Time t = new Time();
		t.setJulianDay(julianDay);
		
		return t;
	}
}
