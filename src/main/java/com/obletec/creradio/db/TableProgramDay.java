/*
 * TableProgramDay stores one row per program day in AR_CRE_PROGRAMDAY, with a date string, a time
 * and a played flag. Rows are matched by their date string, not by id. insertOrUpdate picks update
 * or insert through isExistByDate. The batch insertOrUpdate marks the first five sorted days as
 * played when the table starts empty. Other queries read or set the played flag for a date and
 * count unplayed days up to a date.
 */
package com.obletec.creradio.db;

import android.content.ContentValues;

import com.obletec.creradio.data.ProgramDay;
import com.obletec.utils.exception.ARException;
import com.obletec.utils.sqlite.DbStatement;
import com.obletec.utils.sqlite.Table;

import java.util.Collections;
import java.util.List;

public class TableProgramDay extends Table<ProgramDay>
{
	public  static String TABLENAME = "AR_CRE_PROGRAMDAY";
	public  static String FIELDS    = "id, date, time, played";

	public  static String SQL_CREATE =
			"CREATE TABLE " + TABLENAME +
				" (id INTEGER, date TEXT, time REAL, played INTEGER, PRIMARY KEY(id))";

	public  static String SQL_SELECTINSERT =
			"INSERT INTO  " + TABLENAME + " (" + FIELDS + ") VALUES (?, ?, ?, ?)";



	@Override
	protected String getTableName()
	{
		return TABLENAME;
	}

	@Override
	protected String getSQLFields()
	{
		return FIELDS;
	}

	@Override
	protected ProgramDay createItem()
	{
		return new ProgramDay();
	}

	@Override
    public void updateDbStructure(int dbVersion) throws ARException
	{
		super.updateDbStructure(dbVersion);

		// Below version 1 the table is dropped and created again, so any stored rows are lost.
		if (dbVersion < 1) {
			dropTable();
			execSQL(SQL_CREATE);
		}
	}

	@Override
	protected void fetchRow(ProgramDay item, DbStatement cursor) throws ARException
	{
		super.fetchRow(item, cursor);

        try {
			item.setDateStr(cursor.getString(cursor.getColumnIndex("date")));
	        // Only the date and the played flag are read here; any failure is reported as
	        // AR_ERR_DB_FAILED_TO_FETCH.
	        item.setPlayed(cursor.getInt(cursor.getColumnIndex("played")) != 0);
        }
        catch (Exception e) {
        	throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH);
        }
	}

	@Override
	protected ContentValues getContentValues(ProgramDay item) throws ARException
	{
		ContentValues values = super.getContentValues(item);

		values.put("date", 	 item.getDateStr());
		// The boolean is stored as 1 or 0, which isDayPlayed and getUnplayedDayCount then compare
		// numerically.
		values.put("played", item.isPlayed() ? 1 : 0);
		values.put("time", 	 item.getTime());

		return values;
	}


	public ProgramDay getByDate(String date) throws ARException
	{
		assertConnection();
		assertData(date != null);

		ProgramDay item = null;

		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT " + getSQLFields() +
					" FROM " + getTableName() +
					" WHERE date = ? ", new String[]{date});

		try {
			// Only the first matching row is used; with no match the result stays null.
			if (cursor.step()) {
				item = new ProgramDay();
				fetchRow(item, cursor);
			}
		}
		finally {
			cursor.close();
		}
		return item;
	}


	public boolean isExistByDate(String date) throws ARException
	{
		boolean isExist = false;

		assertConnection();
		assertData(date != null);

		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT id FROM " + getTableName() + " WHERE date = ? ", new String[]{date});

		try {
			if (cursor.step()) {
				// A matching row counts as present only if its id is above 0, so a row with id 0
				// is treated as missing and would lead to an insert.
				isExist = cursor.getInt(cursor.getColumnIndex("id")) > 0;
			}
		}
		finally {
			cursor.close();
		}
		return isExist;
	}


	@Override
	public long insertOrUpdate(ProgramDay item) throws ARException
	{
		assertConnection();
		assertData(item != null);

		// Insert or update is decided by the date string, not by the item's id.
		boolean isExist = isExistByDate(item.getDateStr());

		return isExist ? update(item) : insert(item);
	}


	public long insertOrUpdate(List<ProgramDay> items) throws ARException
	{
		assertConnection();
		assertData(items != null);

        long count = 0;

		if (items.size() != 0) {

			// будем отмечать первые 5 дней сообщений, как "проигранные"
			long totalCount = getCount();
			// Only an empty table triggers this. The caller's list is sorted in place and every
			// item's played flag is overwritten. Example: with 7 items, the items at indices 0 to
			// 4 become played and those at 5 and 6 unplayed.
			if (totalCount == 0) {
				Collections.sort(items, ProgramDay.comparator);
				for (int i = 0; i < items.size(); i++) {
					ProgramDay pd = items.get(i);
					pd.setPlayed(i < 5);
				}
			}

			for (ProgramDay item : items) {
				try {
					// A failure on one item is ignored so the rest still get stored; the result
					// counts only the items whose insertOrUpdate returned a non-zero value.
					if (insertOrUpdate(item) != 0) {
						count++;
					}
				}
				catch (ARException e) {}
			}
		}
		return count;
	}


	public boolean markDayAsPlayed(String date) throws ARException
	{
		assertData(date != null);

		ContentValues values = new ContentValues();
		values.put("played", 1);
		// Returns true if at least one row with that date was changed, false for an unknown date.
		int count = update(values, "date=?", new String[]{date});
		return count != 0;
	}


	public boolean isDayPlayed(String date) throws ARException
	{
		boolean isPlayed = false;

		assertConnection();
		assertData(date != null);

		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT played FROM " + getTableName() + " WHERE date = ? ", new String[]{ date });

		try {
			if (cursor.step()) {
				// An unknown date gives false, the same as an unplayed one.
				isPlayed = cursor.getInt(cursor.getColumnIndex("played")) > 0;
			}
		}
		finally {
			cursor.close();
		}
		return isPlayed;
	}


	public int getUnplayedDayCount(String date) throws ARException
	{
		int count = 0;

		assertConnection();
		assertData(date != null);

		// The dates are TEXT, so SQLite compares them as strings, and date<=? gives calendar order
		// only if the stored format sorts the same way as dates.
		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT count(*) FROM " + getTableName() + " WHERE played=0 AND date<=? ", new String[]{date});

		try {
			if (cursor.step()) {
				count = cursor.getInt(0);
			}
		}
		finally {
			cursor.close();
		}
		return count;
	}

}
