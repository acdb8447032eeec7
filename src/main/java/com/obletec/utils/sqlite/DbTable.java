/*
 * Base for a table bound to an open DbConnection. Subclasses give the table name through
 * getTableName and their indexes through dropIndexes and createIndexes. delete, insert, update,
 * execSQL and rawQuery first check that the connection is still open, then pass the call to it
 * with that table name where needed.
 */
package com.obletec.utils.sqlite;

import android.content.ContentValues;

import com.obletec.utils.exception.ARException;

public class DbTable
{
    //------------------------------------------------------------------------------------------------------------------
    // PROPERTIES
    //------------------------------------------------------------------------------------------------------------------

    protected DbConnection _dbConnection;

    //------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------------------------------------------------------------

    protected String getTableName()
    {
        // The base returns null, so a subclass must override this before using delete, insert or
        // update.
        return null;
    }

    public void setDbConnection(DbConnection dbConnection) throws ARException
    {
        // Only an open connection is accepted; assertConnection checks again later because the
        // connection may be closed after binding.
        if (dbConnection == null || !dbConnection.isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }

        _dbConnection = dbConnection;
    }

    public void dropIndexes() throws ARException
    {

    }

    public void createIndexes() throws ARException
    {

    }

    public void recreateIndexes() throws ARException
    {
        // Drop runs before create, so subclasses can recreate indexes under the same names.
        dropIndexes();
        createIndexes();
    }

    protected void assertConnection() throws ARException
    {
        if (_dbConnection == null || !_dbConnection.isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
    }

    /**
     * Precondition helper: false raises AR_ERR_VALIDATION_WRONG_IN_PARAMS.
     */
    protected void assertData(boolean isValid) throws ARException
    {
        if (!isValid)
        {
            throw new ARException(ARException.AR_ERR_VALIDATION_WRONG_IN_PARAMS);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // METHODS
    //------------------------------------------------------------------------------------------------------------------

    protected void execSQL(String sql) throws ARException
    {
        assertConnection();
        _dbConnection.execSQL(sql);
    }

    protected DbStatement rawQuery(String sql, String[] selectionArgs) throws ARException
    {
        assertConnection();
        assertData(sql != null);
        return _dbConnection.rawQuery(sql, selectionArgs);
    }

    public int delete(String whereClause, String[] whereArgs) throws ARException
    {
        assertConnection();
        return _dbConnection.delete(getTableName(), whereClause, whereArgs);
    }

    public long insert(String nullColumnHack, ContentValues values) throws ARException
    {
        assertConnection();
        return _dbConnection.insert(getTableName(), nullColumnHack, values);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs)
            throws ARException
    {
        assertConnection();
        return _dbConnection.update(getTableName(), values, whereClause, whereArgs);
    }

    protected String getAsStr(int value)
    {
        // Builds string arguments for SQL. Example: 5 gives "5".
        return "" + value;
    }

    protected String getAsStr(double value)
    {
        // Uses Java's double formatting: 2.5 gives "2.5", 1.0 gives "1.0" and 1e7 gives "1.0E7".
        return "" + value;
    }
}
