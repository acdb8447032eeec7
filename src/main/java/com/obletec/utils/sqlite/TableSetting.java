/*
 * Stores name/value string settings in the AR_SETTING table, keyed by the name column, which is
 * its primary key. It reuses Table's getAll and count plumbing through FIELDS, createItem and
 * fetchRow. It replaces the id-based SQL with lookups, updates and deletes by name.
 */
package com.obletec.utils.sqlite;

import android.content.ContentValues;

import com.obletec.utils.exception.ARException;

/**
 * Settings are keyed by name, not by id. The id-based getById and delete(int) always throw, and
 * insertOrUpdate and delete(Setting) go by name.
 */
public class TableSetting extends Table<Setting> {

	/* Constants */
	
	private static String TABLENAME = "AR_SETTING";
	/**
	 * fetchRow reads exactly these two columns by name.
	 */
	private static String FIELDS = "name, val";
	
	/* SQL */
	
	private static String SQL_SELECTCREATE = "CREATE TABLE " + TABLENAME + " (name TEXT PRIMARY KEY, val TEXT)";
	/**
	 * Used by getByName with the name bound as the only argument.
	 */
	private static String SQL_SELECTBYNAME = "SELECT " + FIELDS + " FROM " + TABLENAME + " WHERE name = ? ";
		
	
	@Override
	protected String getSQLFields() { return FIELDS; }
	
	@Override
	protected String getTableName() { return TABLENAME; }	
 	
	/* Table */
	
	@Override
	protected Setting createItem() {
		return new Setting();
	}
	
	@Override
	public void updateDbStructure(int oldVersion) throws ARException	 {
		// The base drop must come first: plain CREATE TABLE fails in SQLite if the table still
		// exists, and upgrading from version 0 discards old settings.
		super.updateDbStructure(oldVersion);

		if (oldVersion < 1) {
			execSQL(SQL_SELECTCREATE);
		}
	}
	
	
	@Override
	protected void fetchRow(Setting data, DbStatement c) throws ARException {
		try {
			// No id is read; a setting is identified by its name.
			data.setName(c.getString(c.getColumnIndex("name")));
			data.setValStr(c.getString(c.getColumnIndex("val")));
		} catch (Exception e) {
			throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH);
		}
	}
	
	@Override
	protected ContentValues getContentValues(Setting data) throws ARException {
		assertData(data != null);

		ContentValues v = new ContentValues();
		// No id is put, since this table has no id column.
		v.put("name", data.getName());
		v.put("val", data.getValStr());
		return v;
	}
	
	/* Query */		

	public void getByName(Setting data) throws ARException
	{
		assertConnection();
		assertData(data != null);
		// Fills data in place from the row with the same name; an unknown name throws.
		DbStatement c = _dbConnection.rawQuery(SQL_SELECTBYNAME, new String[] {data.getName()});
		try {
			if (c.step()) { 
				fetchRow(data, c);
			} else {
				throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH);
			}
		} finally {
			c.close();
		}
	}	
	
	/* Overriding */
	
	@Override
	public void getById(Setting data) throws ARException {
		throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH);
	}

	@Override
	public int update(Setting data) throws ARException {
		// Returns the number of rows whose name matched.
		return update(getContentValues(data), " name=? ", new String[] { data.getName() });
	}		
	
	@Override
	public long insertOrUpdate(Setting data) throws ARException {
		// An update that matches no name inserts the setting instead.
		long i = update(data);
		// For an existing name this returns the update count, 1; for a new name it returns the
		// insert's row id.
		return i != 0 ? i : insert(data);
	}

	public int deleteByName(String name) throws ARException {
		return delete(" name=? ", new String[] { name });
	}

	@Override
	public int delete(Setting data) throws ARException {
		assertData(data != null);
		return deleteByName(data.getName());
	}

	@Override
	public int delete(int id) throws ARException {
		throw new ARException(ARException.AR_ERR_VALIDATION_WRONG_IN_PARAMS);
    }
}
