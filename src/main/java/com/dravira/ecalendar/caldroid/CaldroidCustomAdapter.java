/*
 * Renders one cell of the month grid in a Caldroid calendar. Each cell shows the day number in
 * black, red for a Sunday, or light gray for a day outside the shown month. The cell background
 * marks a selected date, today, or the default look. Personal, holiday and company markers come
 * from DateTime lists stored under the keys "personal", "holiday" and "company" in extraData.
 * Every rule is applied in a fixed order, so a later rule overrides an earlier one.
 */
package com.dravira.ecalendar.caldroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravira.ecalendar.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Map;

public class CaldroidCustomAdapter extends CaldroidGridAdapter
{

    public CaldroidCustomAdapter(Context context,
                                 int month,
                                 int year,
                                 Map<String, Object> caldroidData,
                                 Map<String, Object> extraData)
    {
        super(context, month, year, caldroidData, extraData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        // The inflater is only needed when a new cell view has to be built.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view still carries the colors, background and markers of the date it last
        // showed, which is why the reset block below always runs.
        if (convertView == null)
        {
            // The cell is inflated without a parent, so it gets no layout params from the grid at
            // this point.
            convertView = inflater.inflate(R.layout.caldroid_cell_view, null);
        }

        // Keep the original padding, it is restored at the end
        int topPadding = convertView.getPaddingTop();
        int leftPadding = convertView.getPaddingLeft();
        int bottomPadding = convertView.getPaddingBottom();
        int rightPadding = convertView.getPaddingRight();

        TextView dateTextView = (TextView) convertView
                .findViewById(R.id.date);
        View markerCompany = convertView.findViewById(R.id.marker_company);
        View markerPersonal = convertView.findViewById(R.id.marker_personal);
        View markerHoliday = convertView.findViewById(R.id.marker_holiday);

        // Get dateTime of this cell
        DateTime dateTime = this.datetimeList.get(position);

        // Reset the default appearance of the cell
        dateTextView.setText("" + dateTime.getDay());
        // The company marker is set INVISIBLE, so it keeps its space, while the personal and
        // holiday markers are set GONE and take none.
        dateTextView.setTextColor(Color.BLACK);
        dateTextView.setTypeface(Typeface.DEFAULT);
        markerCompany.setVisibility(View.INVISIBLE);
        markerPersonal.setVisibility(View.GONE);
        markerHoliday.setVisibility(View.GONE);

        // Sundays are shown in red
        if (CaldroidFragment.SUNDAY == dateTime.getWeekDay())
        {
            dateTextView.setTextColor(Color.RED);
        }

        // Dates of the previous / next month are shown in gray
        if (dateTime.getMonth() != month)
        {
            dateTextView.setTextColor(Color.LTGRAY);
        }

        // Customize for selected dates
        boolean shouldResetSelectedView = true;
        // indexOf matches with DateTime.equals. A null selection list means no cell is selected.
        if (selectedDates != null && selectedDates.indexOf(dateTime) != -1)
        {
            shouldResetSelectedView = false;

            convertView.setBackgroundResource(R.color.caldroid_sky_blue);
        }

        // The today border is drawn only when the cell is not selected, so the selection color
        // wins on today's date.
        if (shouldResetSelectedView)
        {
            if (dateTime.equals(getToday()))
            {
                convertView.setBackgroundResource(R.drawable.red_border);
            }
            else
            {
                convertView.setBackgroundResource(R.drawable.cell_bg);
            }
        }

        // Customize for personal event
        ArrayList personalDates = (ArrayList) extraData.get("personal");
        for (Object personalDate : personalDates)
        {
            DateTime date = (DateTime) personalDate;
            if (date.isSameDayAs(dateTime))
            {
                // Bold is added on top of the current typeface, so repeated matches on the same
                // day keep the text bold.
                dateTextView.setTypeface(dateTextView.getTypeface(), Typeface.BOLD);
                markerPersonal.setVisibility(View.VISIBLE);
                // A personal or holiday match turns the company marker from INVISIBLE to GONE. The
                // company loop runs last and can make it visible again.
                markerCompany.setVisibility(View.GONE);
            }
        }

        // Customize for holiday
        ArrayList holidayDates = (ArrayList) extraData.get("holiday");
        for (Object holidayDate : holidayDates)
        {
            DateTime date = (DateTime) holidayDate;
            if (date.isSameDayAs(dateTime))
            {
                dateTextView.setTypeface(dateTextView.getTypeface(), Typeface.BOLD);
                markerHoliday.setVisibility(View.VISIBLE);
                markerCompany.setVisibility(View.GONE);
            }
        }

        // Customize for company event
        ArrayList companyDates = (ArrayList) extraData.get("company");
        // A company match sets its marker VISIBLE even after a personal or holiday match hid it.
        // In that case two or three markers show at once.
        for (Object companyDate : companyDates)
        {
            DateTime date = (DateTime) companyDate;
            if (date.isSameDayAs(dateTime))
            {
                dateTextView.setTypeface(dateTextView.getTypeface(), Typeface.BOLD);
                markerCompany.setVisibility(View.VISIBLE);
            }
        }

        // Somehow after setBackgroundResource, the padding collapse.
        // This is to recover the padding
        convertView.setPadding(leftPadding, topPadding, rightPadding,
                bottomPadding);

        // The same view is returned, so the grid can recycle it for another position.
        return convertView;
    }
}
