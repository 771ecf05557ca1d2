/*
 * Makes Caldroid build every month page with CaldroidCustomAdapter, passing the fragment's
 * calendar data and its extraData map.
 */
package com.dravira.ecalendar.caldroid;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class CaldroidCustomFragment extends CaldroidFragment
{
    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year)
    {
        return new CaldroidCustomAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }
}
