package com.dravira.ecalendar.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.dravira.common.DateTimeUtils;
import com.dravira.ecalendar.AppUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.DailyViewActivity;
import com.dravira.ecalendar.activity.EventDetailActivity;
import com.dravira.ecalendar.adapter.EventCursorTreeAdapter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Month list grouping event instances by local Julian day. Clicking a group opens that day and
 * clicking a child opens the event.
 */
public class EventListFragment extends Fragment
        implements
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener
{
    private ExpandableListView listView;
    private EventCursorTreeAdapter mAdapter;
    private int mYear;
    /**
     * Zero-based like Calendar.MONTH, so 0 is January.
     */
    private int mMonth; // zero starting

    public static EventListFragment newInstance(int year, int month)
    {
        EventListFragment fragment = new EventListFragment();

        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get arguments
        Bundle args = getArguments();
        mYear  = args.getInt("year");
        mMonth = args.getInt("month");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_event_list, container, false);

        listView = (ExpandableListView) root.findViewById(android.R.id.list);
        listView.setEmptyView(root.findViewById(android.R.id.empty));

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // get start calendar date range
        Calendar dtStart = DateTimeUtils.clearTimePart(GregorianCalendar.getInstance());
        // Time fields are already cleared, so this is midnight on the 1st.
        dtStart.set(mYear, mMonth, 1);

        // get end calendar date range
        Calendar dtEnd = DateTimeUtils.clearTimePart(GregorianCalendar.getInstance());
        // The range ends at midnight on the last day of the month. For month 1 in 2024 that is 29
        // February.
        dtEnd.set(mYear, mMonth, dtStart.getActualMaximum(Calendar.DATE));  // get last day of this month

        // Construct the query with the desired date range.
        Cursor cursor = CalendarHelper.getInstancesByStartEndJulianDate(
                getActivity(),  // context
                dtStart,        // start date
                dtEnd,          // end date
                null,           // selection
                CalendarContract.Instances.BEGIN);  // sort order

        // group events by julian date
        TreeSet groupList = new TreeSet<>(new AppUtils.SortByJulianDate());
        if (cursor.moveToFirst())
        {
            int iRowCount = cursor.getCount();
            int i = 0;

            // loop forward
            while (i < iRowCount)
            {
                // Columns are looked up per row. Only BEGIN is read here to build the set of days.
                long lStartTimeMillis = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN));

                // Instances that started before the 1st get no group.
                if (lStartTimeMillis >= dtStart.getTimeInMillis())
                {
                    // The zone's offset at the start, daylight saving included. With offset
                    // 28800 s (UTC+8), 16:00 UTC counts as the next local day.
                    long timezoneOffset = TimeZone.getDefault().getOffset(lStartTimeMillis) / 1000;
                    int julianDay = Time.getJulianDay(lStartTimeMillis, timezoneOffset);
                    // The TreeSet removes duplicate days and keeps them ordered by the comparator.
                    groupList.add(julianDay);
                }

                // move to next row
                cursor.moveToNext();
                i++;
            }
        }

        // close cursor
        cursor.close();

        // convert sorted group list to array
        Object[] groups = groupList.toArray();

        // create matrix cursor for group cursor
        String[] columns = new String[] {CalendarContract.Instances._ID, "julian"};
        MatrixCursor groupCursor = new MatrixCursor(columns);

        // loop and create group cursor
        for (int i = 0; i < groups.length; i++)
        {
            // Row i becomes group position i with its Julian day. The _ID column is what
            // CursorTreeAdapter needs for group ids.
            Object[] rows = new Object[] { i, groups[i] };
            groupCursor.addRow(rows);
        }

        // initialize and set group and child cursor
        mAdapter = new EventCursorTreeAdapter(groupCursor, getActivity());
        listView.setAdapter(mAdapter);

        // setup listener
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // expand all groups
        for (int i = 0; i < mAdapter.getGroupCount(); i++)
        {
            // Expanded on every resume so all days stay open after returning from detail screens.
            listView.expandGroup(i);
        }
    }

    @Override
    public void onDestroy()
    {
        mAdapter.changeCursor(null);

        super.onDestroy();
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id)
    {
        Cursor cursor = (Cursor)mAdapter.getGroup(groupPosition);

        // getGroup returns the adapter's own group cursor, which is closed only in onDestroy.
        int julian = cursor.getInt(cursor.getColumnIndex("julian"));

        Intent intent = new Intent(getActivity(), DailyViewActivity.class);
        // CLEAR_TOP and finish() stop month and day screens from piling up on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    // close previous/lower activities
        intent.putExtra("day", julian);
        startActivity(intent);
        // finish current activity
        getActivity().finish();

        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id)
    {
        Cursor cursor = (Cursor)mAdapter.getChild(groupPosition, childPosition);

        long lEventId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("event_id", lEventId);
        startActivity(intent);

        return true;
    }

    public int getYear()
    {
        return mYear;
    }

    public int getMonth()
    {
        return mMonth;
    }
}
