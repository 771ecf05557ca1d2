package com.dravira.common;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

/**
 *	Decides which site's services ("ATS" or "HKG") the library talks to.
 */
public final class LocationUtils {

	private static final String SITE_ATS = "ATS";
	private static final String SITE_HKG = "HKG";

	/** The site returned while the site is forced. */
	public static String DEFAULT_SITE = SITE_ATS;

	/**
	 * Static, so forcing holds for the whole process and every caller until reset.
	 */
	private static boolean FORCED_SITE = false;

	public static final void setForcedSite(boolean forced) {
		FORCED_SITE = forced;
	}

	/**
	 *	@return	DEFAULT_SITE when forced; otherwise "HKG" for a device in Hong Kong (by time zone or
	 *			locale country) and "ATS" for any other.
	 */
	public static final String getSite(Context context) {
		if (FORCED_SITE) {
			return DEFAULT_SITE;
		}

		// Only the first locale is checked. Configuration.getLocales needs API 24 or higher.
		Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		// Either match is enough; a Hong Kong time zone with any locale gives "HKG".
		if ("Asia/Hong_Kong".equals(TimeZone.getDefault().getID()) || "HK".equals(locale.getCountry())) {
			return SITE_HKG;
		}
		return SITE_ATS;
	}

	private LocationUtils() {}
}
