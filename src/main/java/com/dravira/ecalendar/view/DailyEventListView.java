/*
 * Draws one day as a 24-row hour grid, with an hour-label column on the left and the day's events
 * from an EventBoxAdapter laid over it as translucent rectangles running from start hour to end
 * hour. On every draw the day is read from the view's tag as a Julian day and turned into
 * mCalendar. Both drawing and touch handling pass mCalendar to EventBox so that event times are
 * clipped to that day. setAdapter runs calculateXOffsetAndWidth first, which gives events that
 * start close together side-by-side columns, and then requests a redraw. Lifting a finger over an
 * event opens EventDetailActivity for that event.
 */
package com.dravira.ecalendar.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dravira.common.widget.WidgetUtils;
import com.dravira.ecalendar.R;
import com.dravira.ecalendar.activity.EventDetailActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DailyEventListView extends View {
    private Time mTime;
    private Calendar mCalendar;
    private int mJulian;
    /**
     * Starts as an empty adapter from init and is replaced through setAdapter.
     */
    private EventBoxAdapter mAdapter;

    private static float MINIMUM_HOUR = 1;

    private int mGridLineColor;
    private int mCellHeight;
    private int mCellHourTextColor;
    private int mCellHourBgColor;
    private int mCellEventBgColor;

    private int mCellTimeWidth;
    private int mCellTimeTextPaddingRight;
    private int mCellTimeTextPaddingTop;
    private int mCellTimeTextSize;

    private int mCellEventPaddingLeft;
    private int mCellEventPaddingRight;
    private int mCellEventPaddingTop;
    private int mCellEventPaddingBottom;
    private int mCellEventTextSize;

    private Paint mGridLinePaint;
    private Paint mCellTimeTextPaint;
    private Paint mCellTimeBgPaint;
    private Paint mEventBgPaint;
    private Paint mCellEventTextPaint;
    private Paint mCellEventPaint;

    private int mWidth, mHeight;

    public DailyEventListView(Context context) {
        this(context, null);
    }

    public DailyEventListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme theme = context.getTheme();
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.DailyEventListView, 0, 0);
        try {
            mGridLineColor = ta.getColor(R.styleable.DailyEventListView_gridLineColor, 0xffaaaaaa);
            mCellHourTextColor = ta.getColor(R.styleable.DailyEventListView_cellHourTextColor, 0xff333333);
            mCellHourBgColor = ta.getColor(R.styleable.DailyEventListView_cellHourBgColor, 0xffeeeeee);
            mCellEventBgColor = ta.getColor(R.styleable.DailyEventListView_cellEventBgColor, 0xffdddddd);
            mCellHeight = ta.getDimensionPixelSize(R.styleable.DailyEventListView_cellHeight,
                    WidgetUtils.convertDipToPixel(30, context));

            DisplayMetrics display = getContext().getResources().getDisplayMetrics();
            // Enlarges rows so the 24 of them at least fill the screen height; e.g. 30dp at
            // density 2 is 60px, 60*24 = 1440 < 1920, so each row becomes 1920/24 = 80px.
            if(mCellHeight * 24 < display.heightPixels) mCellHeight = display.heightPixels/24;

        } finally {
            ta.recycle();
        }
        // Runs after the theme values and the adjusted cell height are set, because init copies
        // colors into paints and uses mCellHeight for the minimum height.
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w - getPaddingLeft() - getPaddingRight();
        // The height is always 24 rows whatever h the parent offered; the layout params below
        // request exactly that height.
        mHeight = mCellHeight * 24;

        // Text sizes computed in init are applied to the paints here, before any drawing that
        // depends on them.
        mCellTimeTextPaint.setTextSize(mCellTimeTextSize);
        mCellEventTextPaint.setTextSize(mCellEventTextSize);

        setLayoutParams(new FrameLayout.LayoutParams(w, mHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!isInEditMode()) {
            // The tag must hold an Integer Julian day; a missing or non-Integer tag fails the
            // unboxing cast.
            mJulian = (Integer) getTag();

            mTime.setJulianDay(mJulian);
            // A fresh Calendar is built on each draw, and onTouchEvent later reads the one from
            // the most recent draw.
            mCalendar = GregorianCalendar.getInstance();
            mCalendar.setTimeInMillis(mTime.toMillis(true));
        }

        //Grid background
        canvas.drawRect(0, 0, mCellTimeWidth, mCellHeight * 24, mCellTimeBgPaint);
        canvas.drawRect(mCellTimeWidth, 0, mWidth, mCellHeight * 24, mEventBgPaint);

        //Draw time & grid lines
        for(int h=0; h<24; h++) {
            // The hour label is right-aligned to the time column's edge, minus padding; its
            // baseline sits one text height plus top padding below the row's top, so the digits
            // stay inside the row.
            canvas.drawText(String.format("%02d", h), mCellTimeWidth - mCellTimeTextPaddingRight,
                    mCellTimeTextPaddingTop + (mCellHeight * h) + mCellTimeTextPaint.getTextSize(), mCellTimeTextPaint);
            // Vertical separator between the time column and the event area for this row.
            canvas.drawLine(mCellTimeWidth, h * mCellHeight, mCellTimeWidth, (h+1) * mCellHeight, mGridLinePaint);
            // Top border of row h, running across the whole width.
            canvas.drawLine(0, h*mCellHeight, mWidth, h*mCellHeight, mGridLinePaint);
        }

        //Draw bottom grid line
        canvas.drawLine(0, mCellHeight*24, mWidth, mCellHeight*24, mGridLinePaint);

        for(int i=0; i<mAdapter.getCount(); i++) {
            EventBox box = (EventBox)mAdapter.getItem(i);

            // Fractional hours within the drawn day, so 9:30 gives 9.5 and a top edge of 9.5 *
            // mCellHeight.
            float startTime = (float) box.getStartTime(mCalendar);
            float endTime = (float) box.getEndTime(mCalendar);

            // Stretches short events to one hour; 10.0 to 10.25 gets 0.75 added and ends at 11.0.
            if(endTime - startTime < MINIMUM_HOUR) endTime += MINIMUM_HOUR - (endTime - startTime);

            // Column amounts come from calculateXOffsetAndWidth; e.g. mWidth 600, time column 60,
            // padding 6 and 2 columns give 534/2 = 267 each.
            float widthEach = (float)(mWidth - mCellTimeWidth - mCellEventPaddingLeft)/(float)box.getColumnAmount();

            float xoffset = widthEach * (float)box.getColumnIndex();

            // Keeps the RGB bits and ANDs alpha with 0xAA, so an opaque color becomes 0xAA alpha
            // and the grid shows through.
            mCellEventPaint.setColor(box.getColor() & 0xAAFFFFFF);

            //Main Event cell
            canvas.drawRect(mCellTimeWidth + xoffset + mCellEventPaddingLeft, startTime * mCellHeight + mCellEventPaddingTop,
                    mCellTimeWidth + xoffset + widthEach,
                    endTime * mCellHeight - mCellEventPaddingBottom, mCellEventPaint);

            String title = box.getTitle();
            if(TextUtils.isEmpty(title)) title = getContext().getString(R.string.no_title);

            // Leaves two left and two right paddings of room for the title inside its column.
            float maxWidth = widthEach - mCellEventPaddingLeft*2 - mCellEventPaddingRight*2;
            if(mCellEventTextPaint.measureText(title) > maxWidth) {
                // The first pass drops the "..." just added, and each later pass drops one more
                // character; the loop ends once the text fits or only "..." is left.
                title += "...";
                do {
                    title = title.substring(0, title.length()-4) + "...";
                } while (title.length() > 3 && mCellEventTextPaint.measureText(title) > maxWidth);
            }
            // Text starts three left paddings into the column, and its baseline sits two top
            // paddings plus one text height below the event's top.
            canvas.drawText(title, mCellTimeWidth + xoffset + mCellEventPaddingLeft*3,
                    startTime * mCellHeight + mCellEventPaddingTop*2 + mCellEventTextPaint.getTextSize(),
                    mCellEventTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP acts. Returning true for every action keeps the down and move events
        // coming, so the up event is delivered.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:

                EventBox target = null;
                // Converts the touch height to fractional hours, the same unit that getStartTime
                // returns.
                double yaxis = event.getY()/mCellHeight;
                // Scans from last to first. Later items are drawn over earlier ones, so the
                // topmost box at the touch point is matched first.
                Loop: for(int i=mAdapter.getCount()-1; i>=0; i--){
                    // e.g. x 400, mWidth 600, time column 60 and 2 columns give
                    // (400-60)/((600-60)/2) = 340/270, which becomes column 1.
                    EventBox eb = (EventBox)mAdapter.getItem(i);
                    // Event columns start right of the time column
                    int column = (int)((event.getX() - mCellTimeWidth) / ((mWidth - mCellTimeWidth)/eb.getColumnAmount()));

                    // Uses the mCalendar from the most recent onDraw, so hit-testing checks the
                    // same day that is on screen.
                    float startTime = (float) eb.getStartTime(mCalendar);
                    float endTime = (float) eb.getEndTime(mCalendar);

                    // Applies the same one-hour stretch as drawing, so a tap anywhere on the drawn
                    // rectangle counts.
                    if(endTime - startTime < MINIMUM_HOUR) endTime += MINIMUM_HOUR - (endTime - startTime);

                    // Both bounds are inclusive; a tap exactly on a start or end line matches.
                    if(yaxis < startTime || yaxis > endTime) continue;
                    if(eb.getColumnIndex() == column) {
                        target = eb;
                        break Loop;
                    }
                }

                // A tap on empty grid does nothing.
                if(target != null) {
                    Intent intent = new Intent(getContext(), EventDetailActivity.class);
                    // The detail screen receives the instance id as "id" and the event id as
                    // "event_id".
                    intent.putExtra("id", target.getInstanceId());
                    intent.putExtra("event_id", target.getEventId());
                    getContext().startActivity(intent);
                }

                break;
        }

        return true;
    }

    private void init() {
        mAdapter = new EventBoxAdapter();
        mTime = new Time();

        // Every size here is given in dip and converted to pixels for the current screen.
        mCellTimeWidth = WidgetUtils.convertDipToPixel(30, getContext());
        mCellTimeTextSize = WidgetUtils.convertDipToPixel(13, getContext());
        mCellTimeTextPaddingTop = WidgetUtils.convertDipToPixel(5, getContext());
        mCellTimeTextPaddingRight = WidgetUtils.convertDipToPixel(5, getContext());

        mCellEventTextSize = WidgetUtils.convertDipToPixel(13, getContext());
        mCellEventPaddingTop = mCellEventPaddingBottom = mCellEventPaddingLeft = mCellEventPaddingRight = WidgetUtils.convertDipToPixel(3, getContext());

        // mCellHeight has already been adjusted to the screen height by the constructor at this
        // point.
        setMinimumHeight(mCellHeight * 24);

        mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridLinePaint.setColor(mGridLineColor);
        // A stroke width of 0 draws hairlines one pixel wide at any scale.
        mGridLinePaint.setStrokeWidth(0);

        mCellTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCellTimeTextPaint.setColor(mCellHourTextColor);
        // With right alignment, the x passed to drawText is where the hour label ends.
        mCellTimeTextPaint.setTextAlign(Paint.Align.RIGHT);
        mCellTimeBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCellTimeBgPaint.setColor(mCellHourBgColor);
        mCellTimeBgPaint.setStyle(Paint.Style.FILL);

        mEventBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEventBgPaint.setColor(mCellEventBgColor);
        mEventBgPaint.setStyle(Paint.Style.FILL);

        mCellEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCellEventPaint.setStyle(Paint.Style.FILL);

        mCellEventTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCellEventTextPaint.setColor(Color.WHITE);
        mCellEventTextPaint.setTextAlign(Paint.Align.LEFT);
        mCellEventTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Walks events in sorted start order. An event that starts within 0.5 hour of the previous
     * event's start joins the current group and takes the next column; otherwise the group is
     * cleared. Every member of a group is then reset to the group's size. Example: starts 9.0,
     * 9.25 and 10.0 give two columns with indexes 0 and 1 for the first two, then 10.0 alone with
     * one column. The gap is measured from the previous event only, so 9.0, 9.4 and 9.8 form one
     * group of three.
     */
    private void calculateXOffsetAndWidth() {
        List<EventBox> colliding = new ArrayList<>();
        double last = 0;
        boolean first = true;
        int currentIndex = 0;
        for(int i=0; i<mAdapter.getCount(); i++) {
            EventBox box = (EventBox)mAdapter.getItem(i);
            if(!first) {
                // Uses the time-of-day start with no date, so the previous event's start is
                // compared by hour alone.
                if (box.getStartTime() - last <= 0.5) {
                    currentIndex++;
                } else {
                    colliding.clear();
                    currentIndex = 0;
                }
            }

            last = box.getStartTime();

            box.setColumnAmount(currentIndex+1);
            box.setColumnIndex(currentIndex);
            // Widens the earlier group members to the new column count and sets each index to its
            // position in the list.
            for(int index=colliding.size()-1; index>=0; index--) {
                EventBox eb = colliding.get(index);
                eb.setColumnAmount(currentIndex+1);
                eb.setColumnIndex(index);
            }

            colliding.add(box);

            first = false;
        }
    }

    public EventBoxAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(EventBoxAdapter adapter) {
        mAdapter = adapter;

        // Column amounts and indexes are stored on the adapter's EventBox objects, and drawing and
        // hit-testing read them from there.
        calculateXOffsetAndWidth();
        invalidate();
        requestLayout();
    }
}
