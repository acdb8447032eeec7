/*
 * TableTrack stores tracks in AR_CRE_TRACK and reads them back in fixed time windows: the day
 * holding the latest stored time, or the current day. It also reads tracks by date string. Day
 * windows are built from SECONDSINDAY with times in seconds since the epoch. The played column
 * sits outside FIELDS and getContentValues. Only markTrackAsPlayed writes it, and only isDayPlayed
 * and isTrackPlayed read it.
 */
package com.obletec.creradio.db;

import android.content.ContentValues;

import com.obletec.creradio.data.Track;
import com.obletec.utils.exception.ARException;
import com.obletec.utils.sqlite.DbStatement;
import com.obletec.utils.sqlite.Table;

import java.util.ArrayList;
import java.util.List;

public class TableTrack extends Table<Track>
{
	/**
	 * Seconds per day. The day windows below start at whole multiples of this since the epoch, so
	 * they follow UTC day boundaries.
	 */
	public  static int    SECONDSINDAY = 86400;


	public  static String TABLENAME = "AR_CRE_TRACK";
	public  static String FIELDS    = "id, title, date, sort, type, contenttype, audioduration, audiosize, audiourl, expertname, expertposition, expertcompany, expertimageurl, time, shareurl";

	public  static String SQL_CREATE =
			"CREATE TABLE " + TABLENAME +
				" (id INTEGER ," +
				"title TEXT ," +
				"date TEXT ," +
				"sort TEXT ," +
				"type INTEGER ," +
				"contenttype TEXT ," +
				"audioduration TEXT ," +
				"audiosize INTEGER ," +
				"audiourl TEXT ," +
				"expertname TEXT ," +
				"expertposition TEXT ," +
				"expertcompany TEXT ," +
				"expertimageurl TEXT ," +
				"time REAL ," +
				"played INTEGER ," +
				"shareurl TEXT , PRIMARY KEY(id))";

	public  static String SQL_SELECTINSERT =
			"INSERT INTO  " + TABLENAME + " (" + FIELDS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?)";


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
	protected Track createItem()
	{
		return new Track();
	}

	@Override
    public void updateDbStructure(int dbVersion) throws ARException
	{
		super.updateDbStructure(dbVersion);

		// Below version 1 the table is dropped and created again, so any stored tracks are lost.
		if (dbVersion < 1) {
			dropTable();
			execSQL(SQL_CREATE);
		}
	}

	@Override
	protected void fetchRow(Track item, DbStatement cursor) throws ARException
	{
		super.fetchRow(item, cursor);

        try {
	        item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
	        item.setDate(cursor.getString(cursor.getColumnIndex("date")));
	        item.setSort(cursor.getString(cursor.getColumnIndex("sort")));
	        item.setType(cursor.getInt(cursor.getColumnIndex("type")));
	        item.setContentTypes(cursor.getString(cursor.getColumnIndex("contenttype")));
	        item.setAudioDuration(cursor.getString(cursor.getColumnIndex("audioduration")));
	        item.setAudioSize(cursor.getInt(cursor.getColumnIndex("audiosize")));
	        item.setAudioUrl(cursor.getString(cursor.getColumnIndex("audiourl")));
	        item.setExpertName(cursor.getString(cursor.getColumnIndex("expertname")));
	        item.setExpertPosition(cursor.getString(cursor.getColumnIndex("expertposition")));
	        item.setExpertCompany(cursor.getString(cursor.getColumnIndex("expertcompany")));
	        item.setExpertImageUrl(cursor.getString(cursor.getColumnIndex("expertimageurl")));
	        // Reads every listed column except time; a failure on any column is reported as
	        // AR_ERR_DB_FAILED_TO_FETCH.
	        item.setShareUrl(cursor.getString(cursor.getColumnIndex("shareurl")));
        }
        catch (Exception e) {
        	throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH);
        }
	}

	@Override
	protected ContentValues getContentValues(Track item) throws ARException
	{
		ContentValues values = super.getContentValues(item);

		values.put("title", 		item.getTitle());
		values.put("date", 			item.getDate());
		values.put("sort", 			item.getSort());
		values.put("type", 			item.getType());
		values.put("contenttype", 	item.getContentTypes());
		values.put("audioduration", item.getAudioDuration());
		values.put("audiosize", 	item.getAudioSize());
		values.put("audiourl", 		item.getAudioUrl());
		values.put("expertname", 	item.getExpertName());
		values.put("expertposition",item.getExpertPosition());
		values.put("expertcompany", item.getExpertCompany());
		values.put("expertimageurl",item.getExpertImageUrl());
		values.put("shareurl", 		item.getShareUrl());
		// The played column is not written here, so storing a track never sets its played flag.
		values.put("time", 			item.getTime());

		return values;
	}


	public double getRecentTime() throws ARException
	{
		assertConnection();

		double recentTime = 0;

		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT max(time) FROM " + getTableName(), null);

		try {
			if (cursor.step()) {
				// The value is read with getLong, so any fractional part of the largest time is
				// dropped.
				recentTime = cursor.getLong(0);
			}
		}
		finally {
			cursor.close();
		}
		return recentTime;
	}


	// находим все треки за сутки, в которые попадает самая поздняя сохраненная запись
	public List<Track> getRecentPlaylist() throws ARException
	{
		assertConnection();

		List<Track> items = new ArrayList<Track>();

		double recentTime = getRecentTime();

		// Example: a recent time of 1,000,000 gives st = 11 × 86,400 = 950,400 and ft = 1,036,800.
		// BETWEEN includes both ends, so a track at exactly ft, the next day's start, is also
		// returned.
		double st = Math.floor(recentTime / SECONDSINDAY) * SECONDSINDAY;
		double ft = st + SECONDSINDAY;

		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT " + getSQLFields() +
					" FROM " + getTableName() +
					" WHERE time BETWEEN ? AND ? " +
					" ORDER BY date DESC, sort ",
				new String[]{ getAsStr(st), getAsStr(ft)});

		try {
			while (cursor.step()) {
				Track item = createItem();
				fetchRow(item, cursor);
				items.add(item);
			}
		}
		finally {
			cursor.close();
		}
		return items;
	}


	public long insertOrUpdate(List<Track> items) throws ARException
	{
		assertConnection();
		assertData(items != null);

        long count = 0;

		if (items.size() != 0) {
			for (Track item : items) {
				try {
					// Each track goes through the inherited single-item insertOrUpdate; a failure
					// on one track is ignored and only non-zero results are counted.
					if (insertOrUpdate(item) != 0) {
						count++;
					}
				}
				catch (ARException e) {}
			}
		}
		return count;
	}


	public int getTodayCount() throws ARException
	{
		assertConnection();

		// Integer division turns milliseconds into whole seconds before the value is widened to
		// double.
		double currTime = System.currentTimeMillis() / 1000L;

		// The window is the current UTC day from midnight to the next midnight, both ends
		// included, matching the window in getRecentPlaylist.
		double st = Math.floor(currTime / SECONDSINDAY) * SECONDSINDAY;
		double ft = st + SECONDSINDAY;

		int count = 0;

		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT count(*) FROM " + getTableName() + " WHERE time BETWEEN ? AND ? ",
				new String[]{ getAsStr(st), getAsStr(ft)});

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

	public List<Track> getPlaylistForDate(String date) throws ARException
	{
		assertConnection();
		
		List<Track> items = new ArrayList<Track>();

		// The date is matched as an exact string, so it must use the same format the tracks were
		// stored with.
		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT " + getSQLFields() +
					" FROM " + getTableName() +
					" WHERE date=? " +
					" ORDER BY date DESC, sort ",
					new String[]{date});

		try {
			while (cursor.step()) {
				Track item = createItem();
				fetchRow(item, cursor);
				items.add(item);
			}
		}
		finally {
			cursor.close();
		}
		return items;
	}


	public boolean markTrackAsPlayed(int id) throws ARException
	{
		assertConnection();

		ContentValues values = new ContentValues();
		values.put("played", 1);
		// Returns true only if a row with this id existed and was updated.
		int count = update(values, SQL_ID, new String[]{getAsStr(id)});
		return count != 0;
	}


	public boolean isDayPlayed(String date) throws ARException
	{
		assertConnection();

		int count = 0;

		// IFNULL treats rows whose played flag was never set as unplayed; stored tracks have a
		// NULL flag until markTrackAsPlayed runs.
		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT count(*) FROM " + getTableName() + " WHERE date=? AND IFNULL(played, 0)=0 ",
				new String[]{date});

		try {
			if (cursor.step()) {
				count = cursor.getInt(0);
			}
		}
		finally {
			cursor.close();
		}
		// если нет записей, которые не просмотрены, значит день пройгран полностью
		// A date with no tracks at all counts as fully played.
		return count == 0;
	}


	// true, если трек уже был просмотрен ранее
	public boolean isTrackPlayed(int id) throws ARException
	{
		assertConnection();
		boolean played = false;

		DbStatement cursor = _dbConnection.rawQuery(
				"SELECT played FROM " + getTableName() + " WHERE id=? ",
				new String[]{getAsStr(id)});

		try {
			if (cursor.step()) {
				// Only the value 1 counts as played; a missing row leaves the result false.
				played = cursor.getInt(0) == 1;
			}
		}
		finally {
			cursor.close();
		}
		return played;
	}

}
