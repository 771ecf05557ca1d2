/*
 * Shows a month grid with markers for event days and, below it, a list of the event instances on
 * the selected day. Caldroid callbacks drive the flow: selecting a date reloads the list through
 * onDateChanged, and changing month recomputes the markers through onMonthChanged, which also
 * records mMonth and mYear. Those fields, with mDay, are what the switches to the daily and agenda
 * views pass on. In onCreate the handler thread has to exist before checkSessionAndStatus, which
 * posts the update check to it; the login dialog is shown from checkSessionAndStatus and runOnce.
 * onDestroy releases the list cursor and stops that thread.
 */
package com.dravira.ecalendar.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.dravira.common.ASMApp;
import com.dravira.common.ASMobile;
import com.dravira.common.DbUtils;
import com.dravira.common.DownloadApkTask;
import com.dravira.common.LocationUtils;
import com.dravira.common.Utils;
import com.dravira.common.widget.DatePickerFragment;
import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.BuildConfig;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.adapter.EventCursorAdapter;
import com.dravira.ecalendar.caldroid.CaldroidCustomFragment;
import com.dravira.ecalendar.dialog.LoginDialogFragment;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class MonthlyViewActivity extends CalendarViewActivity implements AdapterView.OnItemClickListener {
    /**
     * Handler bound to mThread's looper, so anything posted to it, such as checkUpdate, runs off
     * the main thread.
     */
    private Handler mHandler;
    private HandlerThread mThread;

    private Context mContext;
    private LoginDialogFragment mLoginDialog;

    private ListView listView;
    private TextView tvDate;

    private CaldroidFragment caldroid;
    private EventCursorAdapter mAdapter;

    /**
     * mMonth holds a 1-based month as Caldroid reports it, while Calendar uses 0-based months;
     * every use below subtracts 1. mYear stays 0 until the first month change, which updateUI
     * tests for.
     */
    private int mYear, mMonth, mDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_view);
        mContext = this;
        mThread = new HandlerThread("ASM");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());

        // initUI must run before initData, which uses listView and caldroid. The commit in initUI
        // is only scheduled, so the arguments set in initData are in place before the fragment
        // attaches.
        initUI();
        initButtonsMenu(R.id.bt_month);
        initData();

        Utils.setTestingMode(AppUtils.INTERNAL_MODE);
        Utils.setDebugMode(BuildConfig.TEST);

        LocationUtils.DEFAULT_SITE = "HKG";
        LocationUtils.setForcedSite(true);
        ASMApp.init(this);

        // Reminders and auto sync post to this channel; creating it again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CalendarHelper.NOTIFICATION_CHANNEL_ID, CalendarHelper.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));

        checkSessionAndStatus();
        runOnce();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The grid's start day was fixed from preferences when it was built. If the setting has
        // changed since, for example in a settings screen, the activity restarts so that initData
        // rebuilds the grid with the new value.
        Map<String, Object> caldroidData = caldroid.getCaldroidData();
        String selectedFirstDay = caldroidData.get("startDayOfWeek").toString();
        String currentFirstDay = preferences.getString(getString(R.string.pref_startDayOfWeek_key), getString(R.string.pref_value_1));
        if (!selectedFirstDay.equals(currentFirstDay)) {
            WidgetUtils.restartActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the previous cursor. The pending update check is removed before the
        // looper quits so that it cannot run after the activity is gone.
        mAdapter.changeCursor(null);
        if (mHandler != null)
            mHandler.removeCallbacks(checkUpdate);
        if (mThread != null) {
            mThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.action_view).setIcon(android.R.drawable.ic_menu_month);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Both the adapter row id and the event id read from the Instances cursor are passed to
        // the detail screen.
        Cursor cursor = (Cursor) mAdapter.getItem(i);
        long event_id = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));

        Intent intent = new Intent(this, EventDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("event_id", event_id);
        startActivity(intent);
    }

    @Override
    public void onDateSet(int code, int year, int month, int day) {
        Calendar calendar = GregorianCalendar.getInstance();
        // Only year, month and day are set; the time of day stays at the current time, which
        // onDateChanged ignores because it works in whole days.
        calendar.set(year, month, day);
        onDateChanged(calendar.getTime());
    }

    @Override
    protected void today() {
        onDateChanged(new Date());
    }

    @Override
    protected void toMonthlyView() {
    }

    @Override
    protected void toDailyView() {
        // Example: with mMonth 3 and mDay 15 the calendar is set to month index 2, day 15. In a
        // zone at UTC+8 the offset is 28800 seconds, and Time.getJulianDay shifts the UTC millis
        // by it before counting days.
        Calendar calendar = GregorianCalendar.getInstance();
        // Converts the selected day into a Julian day using the zone's offset at that time,
        // daylight saving included.
        calendar.set(mYear, mMonth - 1, mDay);
        TimeZone timeZone = calendar.getTimeZone();
        int offset = timeZone.getOffset(calendar.getTimeInMillis()) / 1000;
        long millis = calendar.getTimeInMillis();
        int julianDay = Time.getJulianDay(millis, offset);

        Intent intent = new Intent(this, DailyViewActivity.class);
        // CLEAR_TOP together with finish() switches views rather than stacking one calendar screen
        // on another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("day", julianDay);
        startActivity(intent);
        finish();
    }

    @Override
    protected void toAgendaView() {
        Intent intent = new Intent(this, AgendaViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("year", mYear);
        // Converted to the 0-based month that Calendar uses.
        intent.putExtra("month", mMonth - 1);
        startActivity(intent);
        finish();
    }

    @Override
    protected void updateUI() {
        // While the fragment is not visible its data and views may not be ready, so nothing is
        // refreshed.
        if (!caldroid.isVisible()) {
            return;
        }
        if (mYear > 0) {
            onMonthChanged(mMonth, mYear);
        }

        Map<String, Object> data = caldroid.getCaldroidData();
        // Relies on at least one selected date, which onDateChanged sets for the grid before any
        // refresh can reach this point.
        ArrayList<DateTime> selectedDates = (ArrayList<DateTime>) data.get("selectedDates");
        Date date = new Date(selectedDates.get(0).getMilliseconds(TimeZone.getDefault()));
        onDateChanged(date);
    }

    @Override
    protected void showDatePicker() {
        Map<String, Object> data = caldroid.getCaldroidData();
        ArrayList<DateTime> selectedDates = (ArrayList<DateTime>) data.get("selectedDates");

        Calendar cal = GregorianCalendar.getInstance();
        // The selected day's millis are taken in the default time zone so that the picker opens on
        // the same local day.
        cal.setTimeInMillis(selectedDates.get(0).getMilliseconds(TimeZone.getDefault()));

        Bundle args = new Bundle();
        args.putSerializable("calendar", cal);

        DialogFragment picker = new DatePickerFragment();
        picker.setArguments(args);
        picker.show(getSupportFragmentManager(), "datePicker");
    }

    private void onDateChanged(Date date) {
        caldroid.moveToDate(date);
        // Passing the same date as both ends selects a single day on the grid.
        caldroid.setSelectedDates(date, date);
        caldroid.refreshView();

        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy", Locale.US);
        String strDate = sdf.format(date);
        String title = String.format(getString(R.string.events_on_date), strDate);
        tvDate.setText(title);

        // Start and end are the same day, so the query returns the instances that fall on that one
        // Julian day. They come back all-day events first, then by start minute, then grouped by
        // calendar.
        Calendar startDate = GregorianCalendar.getInstance();
        startDate.setTime(date);
        Calendar endDate = GregorianCalendar.getInstance();
        endDate.setTime(date);

        // Only the day is stored here; month and year come from onMonthChanged.
        mDay = startDate.get(Calendar.DAY_OF_MONTH);

        Cursor cursor = CalendarHelper.getInstancesByStartEndJulianDate(this, startDate, endDate,
                null, "allDay DESC, startMinute, calendar_id");
        mAdapter.changeCursor(cursor);
        mAdapter.notifyDataSetChanged();
    }

    private void onMonthChanged(int month, int year) {
        mMonth = month;
        mYear = year;

        // The markers go into the fragment's extra-data map, which is the map Caldroid reads when
        // it redraws; refreshView at the end applies them.
        Map<String, Object> eventDateMap = caldroid.getExtraData();
        Calendar calendar = GregorianCalendar.getInstance();
        // The query window starts seven days before the first of the month and ends 14 days after
        // a day set late in the month, so days of the neighbouring months that the grid shows can
        // also get markers.
        calendar.set(year, month - 1, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        Calendar endDate = GregorianCalendar.getInstance();
        endDate.set(year, month - 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endDate.add(Calendar.DAY_OF_MONTH, 14);

        ArrayList<DateTime> privateDateList = new ArrayList<>();
        ArrayList<DateTime> companyDateList = new ArrayList<>();
        ArrayList<DateTime> holidayDateList = new ArrayList<>();

        Cursor cursor = CalendarHelper.getInstancesByStartEndJulianDate(this, calendar, endDate,
                null, null);
        if (cursor.moveToFirst()) {
            // Each instance costs one extra query for its calendar row to read the owner account
            // and display name. Instances of one calendar repeat the same lookup.
            for (int i = 0; i < cursor.getCount(); i++) {
                long millis = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN));
                DateTime datetime = DateTime.forInstant(millis, TimeZone.getDefault());

                long calendar_id = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID));
                Cursor calCursor = CalendarHelper.getCalendarsByUserQuery(this, CalendarContract.Instances._ID + "=" + calendar_id);
                calCursor.moveToFirst();
                String owner = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Instances.OWNER_ACCOUNT));
                String displayName = calCursor.getString(calCursor.getColumnIndex(CalendarHelper.COLUMN_CALENDAR_DISPLAY_NAME));
                calCursor.close();

                // Instances from the app's own owner account are split by calendar name: the
                // appointments calendar counts as company and its other calendars as holidays.
                // Every other account counts as personal.
                if ("ASM eCalendar".equals(owner)) {
                    if ("My Appointments".equals(displayName)) {
                        companyDateList.add(datetime);
                    } else {
                        holidayDateList.add(datetime);
                    }
                } else {
                    privateDateList.add(datetime);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        // The keys personal, company and holiday are what the custom Caldroid fragment is expected
        // to read for its markers.
        eventDateMap.put("personal", privateDateList);
        eventDateMap.put("company", companyDateList);
        eventDateMap.put("holiday", holidayDateList);
        caldroid.refreshView();
    }

    private void initUI() {
        setTitle(R.string.app_name);
        tvDate = (TextView) findViewById(R.id.tv_date);

        listView = (ListView) findViewById(android.R.id.list);
        // The empty view shows whenever the selected day has no instances.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);

        caldroid = new CaldroidCustomFragment();
        caldroid.setCaldroidListener(caldroidListener);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.calendar, caldroid).commit();

        mLoginDialog = new LoginDialogFragment();
    }

    private void initData() {
        mAdapter = new EventCursorAdapter(this, null);
        listView.setAdapter(mAdapter);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string, so it is parsed to an int here, while onResume
        // compares it again as a string.
        int startDayOfWeek = Integer.parseInt(preferences.getString(getString(R.string.pref_startDayOfWeek_key), getString(R.string.pref_value_1)));
        Bundle args = new Bundle();
        args.putInt("startDayOfWeek", startDayOfWeek);
        caldroid.setArguments(args);
    }

    private void runOnce() {
        // Setting HAS_RUN_ONCE before the work means a later call in the same run finds it true
        // and skips the whole block.
        if (!HAS_RUN_ONCE) {
            HAS_RUN_ONCE = true;
            SharedPreferences sharedPreferences = getSharedPreferences("Main", MODE_PRIVATE);
            // Runs only while the "Main" flag is still true, its default on a fresh install. It
            // wipes the default preferences, restores the values from the settings XML, clears app
            // data, then creates the appointments calendar and stores its id as the calendar to
            // display. Clearing the flag in the same edit keeps this from repeating.
            if (sharedPreferences.getBoolean("runOnce_clearCalendar", true)) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
                PreferenceManager.setDefaultValues(this, R.xml.settings, true);
                AppUtils.clearData(this);

                long calendarId = CalendarHelper.insertCalendarIfNotExist(this, "My Appointments", Color.RED);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("display_calendar", String.valueOf(calendarId));
                editor.putBoolean("runOnce_clearCalendar", false);
                editor.apply();
            }
            if (Utils.isOnline(this)) {
                // The login dialog is offered only when online, and only if the account was never
                // marked valid or the secure code is "-1".
                if (!sharedPreferences.getBoolean("valid", false) || ASMobile.getSecureCode(this).equals("-1")) {
                    // Showing a dialog fragment only schedules a transaction. Running pending
                    // transactions first makes isAdded report a show already queued by
                    // checkSessionAndStatus, so the dialog is not added twice.
                    getSupportFragmentManager().executePendingTransactions();
                    if (!mLoginDialog.isAdded()) {
                        mLoginDialog.show(getSupportFragmentManager(), "login");
                    }
                }
            }
        }
    }

    private void checkSessionAndStatus() {
        if (ASMobile.getSecureCode(getApplicationContext()).equalsIgnoreCase("-1")) {
            getSupportFragmentManager().executePendingTransactions();
            if (!mLoginDialog.isAdded()) {
                mLoginDialog.show(getSupportFragmentManager(), "login");
            }
        }
        // The update check goes to the background looper because it makes network calls.
        mHandler.post(checkUpdate);
    }

    private final CaldroidListener caldroidListener = new CaldroidListener() {
        @Override
        public void onSelectDate(Date date, View view) {
            onDateChanged(date);
        }

        @Override
        public void onChangeMonth(int month, int year) {
            onMonthChanged(month, year);
        }

        @Override
        public void onCaldroidViewCreated() {
            // A year extra above 0 means the caller asked for a specific day. Month is read as
            // 0-based, and any missing extra falls back to today's value.
            if (getIntent().getIntExtra("year", 0) > 0) {
                Calendar date = GregorianCalendar.getInstance();
                int day = getIntent().getIntExtra("day", date.get(Calendar.DAY_OF_MONTH));
                int month = getIntent().getIntExtra("month", date.get(Calendar.MONTH));
                int year = getIntent().getIntExtra("year", date.get(Calendar.YEAR));
                date.set(year, month, day);
                onDateChanged(date.getTime());
            } else {
                onDateChanged(new Date());
            }
            // Tapping the month title opens the date picker; the picked date comes back through
            // onDateSet.
            caldroid.getMonthTitleTextView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });
        }
    };

    private final Runnable checkUpdate = new Runnable() {
        @Override
        public void run() {
            // Runs on the background looper; the dialog is shown on the main thread.
            if (!Utils.isOnline(getApplicationContext())) {
                return;
            }
            if (ASMApp.checkUpdate(getApplicationContext())) {
                String defaultDetails = getString(R.string.update_new_version);
                SoapObject rpc = ASMApp.versionUpdateDetails(getApplicationContext());
                if (rpc != null) {
                    // The service text is trimmed and converted, and if nothing is left the
                    // built-in new-version message is shown instead.
                    String details = rpc.getPropertySafelyAsString("details");
                    String realDetails;
                    details = details.trim();
                    details = DbUtils.convertAnyTypeValue(details);
                    if (!TextUtils.isEmpty(details)) {
                        realDetails = details;
                    } else {
                        realDetails = defaultDetails;
                    }

                    final String updateUrl = ASMApp.getUpdateUrl(getApplicationContext());
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(MonthlyViewActivity.this);
                    alertDialog.setTitle(R.string.update_title);
                    alertDialog.setMessage(realDetails);
                    alertDialog.setPositiveButton(getString(R.string.update_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Builds flagged IS_GOOGLE open the store page; other builds download
                            // the package from the URL the update service gave.
                            if (BuildConfig.IS_GOOGLE) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.URL_GOOGLE_PLAY)));
                                startActivity(intent);
                            } else {
                                new DownloadApkTask(updateUrl, mContext).execute();
                            }
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.update_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The builder is assembled here on the background thread, but the dialog is
                    // created and shown on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.create().show();
                        }
                    });
                }
            }
        }
    };
}
