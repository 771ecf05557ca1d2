/*
 * Shows the events of one day, given as a Julian day number. The all-day events fill this
 * fragment's own list through a cursor adapter, whose height is set to fit its rows. The timed
 * events go to a separate DailyEventListView. The day is read from the arguments in onCreate and
 * then used for both queries in onActivityCreated.
 */
package com.dravira.ecalendar.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;

import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.CalendarHelper;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.EventDetailActivity;
import com.dravira.ecalendar.adapter.EventAllDayCursorAdapter;
import com.dravira.ecalendar.view.DailyEventListView;
import com.dravira.ecalendar.view.EventBoxAdapter;

public class DailyViewFragment extends ListFragment
{
    private DailyEventListView listDaily;
    private int mJulian;

    /**
     * The day travels in the fragment arguments under "day", which onCreate reads back, so it
     * survives when the system re-creates the fragment.
     */
    public static DailyViewFragment newInstance(int julian)
    {
        DailyViewFragment fragment = new DailyViewFragment();

        Bundle args = new Bundle();
        args.putInt("day", julian);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get argument
        mJulian = getArguments().getInt("day");
    }

    /**
     * changeCursor(null) makes the adapter close the all-day cursor it holds. This needs
     * onActivityCreated to have set the list adapter.
     */
    @Override
    public void onDestroy()
    {
        ((CursorAdapter) getListAdapter()).changeCursor(null);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_daily_view, container, false);

        listDaily = (DailyEventListView) root.findViewById(R.id.list_daily);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // load all day events
        Cursor cursorAllDay = CalendarHelper.getInstancesByStartEndJulianDate(
                getActivity(), mJulian, mJulian, CalendarContract.Instances.ALL_DAY + " = 1", CalendarContract.Instances.BEGIN);

        // Both queries cover mJulian to mJulian, so they return only instances on that one day,
        // sorted by BEGIN. ALL_DAY = 1 rows feed this list and ALL_DAY = 0 rows feed listDaily, so
        // no event appears in both.
        EventAllDayCursorAdapter adapter = new EventAllDayCursorAdapter(getActivity(), cursorAllDay);
        setListAdapter(adapter);
        WidgetUtils.setListViewHeightBasedOnChildren(getListView());

        // load timed events
        Cursor cursorTimed = CalendarHelper.getInstancesByStartEndJulianDate(
                getActivity(), mJulian, mJulian, CalendarContract.Instances.ALL_DAY + " = 0", CalendarContract.Instances.BEGIN);

        listDaily.setAdapter(new EventBoxAdapter(cursorTimed));
        // The Julian day is tagged on the timed-event view so it can be read back from the view
        // itself.
        listDaily.setTag(mJulian);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // For a cursor adapter, getItem moves the shared cursor to the clicked row, so EVENT_ID
        // comes from that row, while id is the row's _id.
        Cursor cursor = (Cursor)getListAdapter().getItem(position);
        long lEventId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));

        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("event_id", lEventId);
        startActivity(intent);
    }

    public int getJulianDay()
    {
        return mJulian;
    }
}
