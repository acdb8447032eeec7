/*
 * Generic base for entity tables in SQLite, built on the "id" column. Subclasses supply the table
 * name, column list, item factory and row mapping, and the base builds the queries from them.
 * Reads run a raw query on the shared connection, step the DbStatement and close it in a finally
 * block. Writes turn the entity into ContentValues and pass them to DbTable's insert, update or
 * delete. Most public methods assert a connection first.
 */
package com.obletec.utils.sqlite;

import android.content.ContentValues;

import com.obletec.utils.data.Entity;
import com.obletec.utils.exception.ARException;

import java.util.ArrayList;
import java.util.List;

public class Table<T extends Entity> extends DbTable {	
	
	/* SQL */
	protected static String SQL_ID = "id = ?";
	
	/* Table */
	
	protected String getSQLFields() { return null; }
	
	public void updateDbStructure(int oldVersion) throws ARException {
		// Version 0 drops the table; subclasses call this first and then create their table under
		// the same condition.
		if (oldVersion < 1) {
			dropTable();
		}
	}

	protected void dropTable() throws ARException {
		assertConnection();

		execSQL("DROP TABLE IF EXISTS " + getTableName());
	}
	
	protected void fetchRow(T data, DbStatement c) throws ARException {
		try {
			// Only the id is mapped here; any failure, such as a missing column, becomes
			// AR_ERR_DB_FAILED_TO_FETCH.
			data.setId(c.getInt(c.getColumnIndex("id")));
		} catch (Exception e) {
			throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH);
		}
	}
	
	public void getById(T data) throws ARException {
		assertConnection();
		assertData(data != null);

		// Fills the given object in place; with no matching row it throws, and the statement is
		// closed either way.
		DbStatement c = _dbConnection.rawQuery("SELECT " + getSQLFields() + " FROM " + getTableName() + " WHERE " + SQL_ID + " ", new String[] { getAsStr(data.getId()) });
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
	
	/* Query */
	
	public long getCount(String where, String[] whereValues) throws ARException {
		assertConnection();

		// Unlike getAll, the caller's text is appended after a bare space, so it must hold its own
		// WHERE, e.g. "WHERE val = ?"; when it is empty, whereValues is dropped.
		boolean bw = where != null && where.length() > 0;
		DbStatement c = _dbConnection.rawQuery("SELECT count(*) FROM " + getTableName() + (bw ? " " + where : ""), !bw ? null : whereValues);
		try {
			long res = 0;
			if (c.step()) {
				res = c.getLong(0);
			} else {
				throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH);
			}
			return res;
		} finally {
			c.close();
		}
	}
	
	public boolean isExist(int id) throws ARException {
		assertConnection();

		DbStatement c = _dbConnection.rawQuery("SELECT id FROM " + getTableName() + " WHERE " + SQL_ID + " ", new String[] { getAsStr(id) });
		boolean result;
		try {
			result = c.step();
		} finally {
			c.close();
		}
		return result;
	}	
	
	/**
	 * Never throws: any failure, including no connection, leaves 0, so 0 can mean empty or failed.
	 */
	public long getCount() {
        long res = 0;
        DbStatement cursor = null;
        try {
        	assertConnection();
        	cursor = _dbConnection.rawQuery("SELECT count(*) FROM " + getTableName(), null);
        	if (cursor.step()) {
        		res = cursor.getLong(0);
            }
        } catch (Exception ex) {
        } finally {
            try {
				if (cursor != null)
					cursor.close();
			} catch (ARException e) {
				e.printStackTrace();
			}
        }
        return res;
    }	
	
	@SuppressWarnings("unchecked")
	protected T createItem() {
		return null;
	}

	public List<T> getAll() throws ARException {
		return getAll(null, null, null);
	}

	public List<T> getAll(String where, String[] whereValues, String orderBy) throws ARException {
		assertConnection();

		List<T> objects = new ArrayList<T>();
		// WHERE and ORDER BY are added only for non-empty text, e.g. ("val = ?", {"1"}, "name")
		// gives "SELECT fields FROM table WHERE val = ? ORDER BY name".
		DbStatement c = _dbConnection.rawQuery("SELECT " + getSQLFields() + " FROM " + getTableName() + ((where != null) && (where.length() > 0) ? " WHERE " + where : "") + ((orderBy != null) && (orderBy.length() > 0) ? " ORDER BY " + orderBy : ""), whereValues);
		try {
			while (c.step()) {
				// A fresh item per row, so the list holds distinct objects.
				T data = createItem();
				fetchRow(data, c);

				objects.add(data);
			}
		} finally {
			c.close();
		}
		return objects;	
	}	
	
	/* Creates */
	
	protected ContentValues getContentValues(T data) throws ARException {
		assertData(data != null);

		ContentValues v = new ContentValues();
		// Ids of 0 or below are left out, leaving that column's value to the table definition.
		if (data.getId() > 0)
			v.put("id", data.getId());
		return v;
	}
	
	public long insert(T data) throws ARException {
		assertConnection();
		assertData(data != null);

		long id = this.insert(null, getContentValues(data));
		// Any result other than -1 is taken as the new row id and written back, narrowed to int.
		if (id != -1) {
			data.setId((int)id);
		}
		return id;
    }	
	
	public int update(T data) throws ARException {
		return update(getContentValues(data), SQL_ID, new String[] { getAsStr(data.getId()) });
	}
	
	/* Updates */
	public long insertOrUpdate(T data) throws ARException
	{
		assertConnection();
		assertData(data != null);
		long i = -1;
		// The return value depends on the branch: a changed-row count after update, a row id after
		// insert.
		if (isExist(data.getId()))
		{
			i = update(data);
		} else 
		{
			i = insert(data);
		}
		return i;
	}
	
	/* Deletes */

	public int delete(int id) throws ARException {
		assertConnection();
		// Only 0 is rejected; negative ids pass through.
		assertData(id != 0);

		return this.delete(SQL_ID, new String[] { getAsStr(id) });
    }	
	
	public int delete(T data) throws ARException {
		assertConnection();
		assertData(data != null);

        return this.delete(data.getId());
    }	
	
	public int deleteAll() throws ARException {
		return this.delete(null, null);
    }
}
