/*
 * Supplies EventBox items to DailyEventListView in the order given by EventBox.compareTo, sorted
 * once at construction. It can be built empty, from a list, from an array, or from a
 * calendar-instance cursor. Only getCount, getItem and getItemId are used as data access.
 */
package com.dravira.ecalendar.view;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dravira.ecalendar.CalendarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EventBoxAdapter extends BaseAdapter {
    List<EventBox> mEvents;

    public EventBoxAdapter() {
        mEvents = new ArrayList<>();
        Collections.sort(mEvents);
    }

    public EventBoxAdapter(List<EventBox> data){
        // The caller's list is kept, not copied, so the sort reorders it in place.
        mEvents = data;
        Collections.sort(mEvents);
    }

    public EventBoxAdapter(EventBox[] data) {
        // The list is backed by the caller's array, so sorting reorders that array as well.
        mEvents = Arrays.asList(data);
        Collections.sort(mEvents);
    }

    public EventBoxAdapter(Cursor data) {
        // An empty cursor leaves the list null; getCount reports 0 in that case.
        mEvents = null;

        if(data.moveToFirst()) {
            mEvents = new ArrayList<>();
            do {
                long instanceId = data.getLong(data.getColumnIndex("_id"));
                long eventId = data.getLong(data.getColumnIndex("event_id"));
                String title = data.getString(data.getColumnIndex("title"));
                long starts = data.getLong(data.getColumnIndex("begin"));
                long ends = data.getLong(data.getColumnIndex("end"));
                // Columns are looked up by name, so the cursor must include _id, event_id, title,
                // begin, end and the calendar color column.
                int color = data.getInt(data.getColumnIndex(CalendarHelper.COLUMN_CALENDAR_COLOR));

                EventBox eb = new EventBox(instanceId, eventId, title, starts, ends, color);
                mEvents.add(eb);
            } while (data.moveToNext());
            Collections.sort(mEvents);
        }
        // The cursor is closed here, so the caller must not use it afterwards.
        data.close();
    }

    @Override
    public int getCount() {
        return mEvents == null ? 0 : mEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The instance id serves as the item id.
        Object item = getItem(position);
        if(item instanceof EventBox) {
            return ((EventBox) item).getInstanceId();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
