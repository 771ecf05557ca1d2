/*
 * Checks DbHelper's company calendar table on its own, with no server involved. Rows go in through
 * insertOrUpdateCompanyCalendar and are read back by language or by id. Each test opens its own
 * DbHelper and closes it at the end.
 */
package com.dravira.ecalendar.db;

import static org.junit.Assert.*;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The holiday calendars offered in the app's language, falling back for sites that have none in it. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void companyCalendarsFallBackForSitesWithoutTheLanguage() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        Calendar now = Calendar.getInstance();
        // Three calendars are inserted: HKG has both EN and CN, while SZX has only CN.
        db.insertOrUpdateCompanyCalendar("H1", "Hong Kong Holidays", "DRV", "HKG", "EN", now);
        db.insertOrUpdateCompanyCalendar("H2", "Hong Kong CN", "DRV", "HKG", "CN", now);
        db.insertOrUpdateCompanyCalendar("H3", "Shenzhen CN", "DRV", "SZX", "CN", now);

        // With true, EN gives H1 for HKG and falls back to SZX's CN calendar H3. With false, it
        // gives only the exact EN match H1. CN with true needs no fallback and gives H2 and H3.
        assertEquals(Arrays.asList("H1", "H3"), ids(db.getCompanyCalendarsByLanguage("EN", true)));
        assertEquals(Arrays.asList("H1"), ids(db.getCompanyCalendarsByLanguage("EN", false)));
        assertEquals(Arrays.asList("H2", "H3"), ids(db.getCompanyCalendarsByLanguage("CN", true)));
        db.close();
    }

    @Test
    public void newerCompanyCalendarKeepsItsNewDetails() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        Calendar now = Calendar.getInstance(), later = (Calendar) now.clone();
        later.add(Calendar.HOUR, 1);
        db.insertOrUpdateCompanyCalendar("H1", "Hong Kong Holidays", "DRV", "HKG", "EN", now);
        // The same id H1 is inserted with a time one hour later, so the row must take the new
        // name, site and language.
        db.insertOrUpdateCompanyCalendar("H1", "Macau Holidays", "DRV", "MFM", "CN", later);
        Cursor row = db.getCompanyCalendarById("H1");
        assertEquals("Macau Holidays", row.getString(row.getColumnIndex(DbContract.CompanyCalendarEntry.COLUMN_NAME)));
        assertEquals("MFM", row.getString(row.getColumnIndex(DbContract.CompanyCalendarEntry.COLUMN_SITE)));
        assertEquals("CN", row.getString(row.getColumnIndex(DbContract.CompanyCalendarEntry.COLUMN_LANGUAGE)));
        row.close();
        db.close();
    }

    /**
     * Reads the id column of every row, starting from the first, then closes the cursor. The
     * expected lists are compared in cursor order.
     */
    private static List<String> ids(Cursor cursor) {
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(cursor.getString(cursor.getColumnIndex(DbContract.CompanyCalendarEntry.COLUMN_ID)));
        cursor.close();
        return ids;
    }
}
