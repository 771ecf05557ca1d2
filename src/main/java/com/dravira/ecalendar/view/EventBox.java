/*
 * Holds one calendar event instance: its ids, title, start and end as Calendars, color, and the
 * column amount and index that DailyEventListView assigns for side-by-side layout. Start and end
 * are converted to fractional hours since local midnight using the default time zone's offset. The
 * variants that take a Calendar clip to one day: a start on another day becomes 0 and an end on
 * another day becomes 24. compareTo orders by start hour, then puts longer events first.
 */
package com.dravira.ecalendar.view;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class EventBox implements Comparable<EventBox> {

    /**
     * 86,400,000 milliseconds.
     */
    private static final int MILLISECOND_IN_DAY = 24 * 60 * 60 * 1000;

    private long instanceId;
    private long eventId;
    private String title;
    private Calendar dtStart;
    private Calendar dtEnd;
    private int columnAmount;
    private int columnIndex;
    private int color;

    public EventBox(long instanceId, long eventId, String title, long dtstart, long dtend, int color){
        // Passes nulls, then builds both Calendars from epoch milliseconds in the default zone.
        this(instanceId, eventId, title, (Calendar)null, (Calendar)null, color);

        dtStart = GregorianCalendar.getInstance();
        dtStart.setTimeInMillis(dtstart);

        dtEnd = GregorianCalendar.getInstance();
        dtEnd.setTimeInMillis(dtend);
    }

    public EventBox(long instanceId, long eventId, String title, Calendar dtstart, Calendar dtend, int color) {
        super();
        this.instanceId = instanceId;
        this.eventId = eventId;
        this.title = title;
        this.dtStart = dtstart;
        this.dtEnd = dtend;
        this.color = color;
        // Column fields stay 0 until the day view's layout pass sets them.
        this.columnIndex = 0;
        this.columnAmount = 0;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public long getEventId() {
        return eventId;
    }

    public Calendar getDtStart() {
        return dtStart;
    }

    public Calendar getDtEnd() {
        return dtEnd;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public int getColumnAmount() {
        return columnAmount;
    }

    public void setColumnAmount(int columnAmount) {
        this.columnAmount = columnAmount;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    @Override
    public int compareTo(EventBox other) {
        // Compares time of day only, so events on different dates are ordered by hour alone.
        if(this.getStartTime() > other.getStartTime()) return 1;
        else if(this.getStartTime() < other.getStartTime()) return -1;
        else {
            double thisDuration = this.getDtEnd().getTimeInMillis() - this.getDtStart().getTimeInMillis();
            double otherDuration = other.getDtEnd().getTimeInMillis() - other.getDtStart().getTimeInMillis();
            // For equal starts, the longer event sorts first.
            if(thisDuration > otherDuration) return -1;
            else if(thisDuration < otherDuration) return 1;
            else return 0;
        }
    }

    public double getStartTime() {
        // Adds the zone's offset at that instant, daylight saving included; e.g. 14:30 UTC at +8
        // gives 22.5.
        double milisecond = dtStart.getTimeInMillis() + TimeZone.getDefault().getOffset(dtStart.getTimeInMillis());
        milisecond %= MILLISECOND_IN_DAY;
        // Dividing by 3,600,000 milliseconds per hour turns the remainder since local midnight
        // into hours.
        return milisecond/(double)(MILLISECOND_IN_DAY/24);
    }

    public double getStartTime(Calendar date) {
        // Only the day-of-year fields are compared; the year is not checked.
        if(dtStart.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
            double milisecond = dtStart.getTimeInMillis() + TimeZone.getDefault().getOffset(dtStart.getTimeInMillis());
            milisecond %= MILLISECOND_IN_DAY;
            return milisecond/(double)(MILLISECOND_IN_DAY/24);
        } else return 0;
    }

    public double getEndTime() {
        double milisecond = dtEnd.getTimeInMillis() + TimeZone.getDefault().getOffset(dtEnd.getTimeInMillis());
        milisecond %= MILLISECOND_IN_DAY;
        return milisecond/(double)(MILLISECOND_IN_DAY/24);
    }

    public double getEndTime(Calendar date) {
        if(dtEnd.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)){
            double milisecond = dtEnd.getTimeInMillis() + TimeZone.getDefault().getOffset(dtEnd.getTimeInMillis());
            milisecond %= MILLISECOND_IN_DAY;
            return milisecond/(double)(MILLISECOND_IN_DAY/24);
        } else return 24;
    }
}
