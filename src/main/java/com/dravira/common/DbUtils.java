package com.dravira.common;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 *	Static helpers for SQLite and for values read from SOAP responses.
 */
public final class DbUtils {

	/** What ksoap2 gives for an element without text or children. */
	private static final String ANY_TYPE_EMPTY = "anyType{}";

	/**
	 *	@return	null for an empty SOAP element ("anyType{}"), otherwise the value itself.
	 */
	public static final String convertAnyTypeValue(String value) {
		// Comparing on the constant lets a null value pass through as null.
		if (ANY_TYPE_EMPTY.equals(value)) {
			return null;
		}
		return value;
	}

	/**
	 *	@return	"column IN (1,2,3)"
	 */
	public static final String makeSQLiteInClause(String column, Long[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			// A null element throws NullPointerException. An empty array gives "column IN ()",
			// which SQLite accepts and matches no row.
			sb.append(values[i].longValue());
		}
		return column + " IN (" + sb.toString() + ")";
	}

	/**
	 *	@return	"column IN ('a','b','c')", each value escaped as an SQL string literal.
	 */
	public static final String makeSQLiteInClause(String column, String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			// Each value is wrapped in single quotes with inner quotes doubled, e.g. O'Neil
			// becomes 'O''Neil'.
			sb.append(DatabaseUtils.sqlEscapeString(values[i]));
		}
		return column + " IN (" + sb.toString() + ")";
	}

	/**
	 *	Rebuilds the table: it is dropped, with its data, and created again from createSql.
	 */
	public static final void onUpgrade(SQLiteDatabase db, String createSql, String table) {
		// Dropping first lets createSql be a plain CREATE TABLE; every row in the table is lost.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		db.execSQL(createSql);
	}

	private DbUtils() {}
}
