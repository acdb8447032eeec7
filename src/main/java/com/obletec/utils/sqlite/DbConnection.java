/*
 * Wraps one SQLiteDatabase: it opens or creates the file inside a directory that it creates when
 * missing, runs SQL and delete, insert or update calls, wraps raw queries in DbStatement, and
 * manages named savepoints. Most public methods are synchronized on the instance, so calls from
 * several pool threads are serialized, and each operation checks that the connection is open and
 * throws ARException codes otherwise. The savepoint methods build SQL from a name and go through
 * execSQL; generated names come from a counter shared by all connections.
 */
package com.obletec.utils.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.obletec.utils.exception.ARException;
import com.obletec.utils.io.ARIO;

public class DbConnection
{
    //------------------------------------------------------------------------------------------------------------------
	// PROPERTIES
    //------------------------------------------------------------------------------------------------------------------

    protected SQLiteDatabase _database;
    protected String _databaseFilePath;
    /**
     * Static, so the count is shared by every connection in the process; changed only under the
     * class lock in generateSavepointName.
     */
    static int _savepointId = 0;

    //------------------------------------------------------------------------------------------------------------------
    // PROPERTIES
    //------------------------------------------------------------------------------------------------------------------

    public SQLiteDatabase getDb()
    {
        // Returns the raw database, which bypasses this class's locking and open checks.
        return _database;
    }

    //------------------------------------------------------------------------------------------------------------------
    // METHODS : CONNECTION
    //------------------------------------------------------------------------------------------------------------------

    public synchronized void openOrCreate(String dbDirName, String dbFileName) throws ARException
    {
        // Opening an already open connection throws instead of replacing the handle.
        if (_database != null && _database.isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_IS_ALREADY_OPEN);
        }

        SQLiteDatabase db = null;

        if (dbFileName == null)
        {
            throw new ARException(ARException.AR_ERR_DB_OPENORCREATE_NO_FILENAME);
        }

        ARIO fileSystem = new ARIO();
        fileSystem.setPath(dbDirName);

        // When the directory is missing, createDirectoryRecursive must succeed or opening stops
        // with a folder error.
        if (!fileSystem.exists())
        {
            if (!fileSystem.createDirectoryRecursive())
            {
                throw new ARException(ARException.AR_ERR_DB_OPENORCREATE_FAILED_TO_CREATE_FOLDER);
            }
        }

        try
        {
            // A missing database file is created.
            db = SQLiteDatabase.openDatabase(dbDirName + "/" + dbFileName, null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        }
        catch (SQLiteException e)
        {
            throw new ARException(ARException.AR_ERR_DB_FAILED_TO_OPENORCREATE);
        }

        // Both fields are assigned only after the open succeeds, so a failed open leaves the
        // connection closed.
        _database = db;
        _databaseFilePath = dbDirName + "/" + dbFileName;
    }

    public synchronized void close() throws ARException
    {
        // Closing a connection that is closed or was never opened is allowed and only resets the
        // fields; when close throws, the fields keep their values.
        if (isOpen())
        {
            try
            {
                _database.close();
            }
            catch (SQLiteException e)
            {
                throw new ARException(ARException.AR_ERR_DB_FAILED_TO_CLOSE);
            }
        }

        _database = null;
        _databaseFilePath = null;
    }

    public synchronized boolean isOpen()
    {
        return (_database != null && _database.isOpen());
    }

    //------------------------------------------------------------------------------------------------------------------
    // METHODS : SQL
    //------------------------------------------------------------------------------------------------------------------

    public synchronized void execSQL(String sql) throws ARException
    {
        if (!isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
        try
        {
            // Intended for statements that return no rows; SQL errors become
            // AR_ERR_DB_QUERY_ERROR.
            _database.execSQL(sql);
        }
        catch (SQLiteException e)
        {
            throw new ARException(ARException.AR_ERR_DB_QUERY_ERROR);
        }
    }

    public synchronized int delete(String table, String whereClause, String[] whereArgs)
            throws ARException
    {
        if (!isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
        // Errors are not wrapped here as they are in execSQL; the return value is the number of
        // rows removed.
        return _database.delete(table, whereClause, whereArgs);
    }

    public synchronized long insert(String table, String nullColumnHack, ContentValues values)
            throws ARException
    {
        if (!isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        return _database.insert(table, nullColumnHack, values);
    }

    public synchronized int update(String table, ContentValues values, String whereClause,
            String[] whereArgs) throws ARException
    {
        if (!isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
        return _database.update(table, values, whereClause, whereArgs);
    }

    public synchronized DbStatement rawQuery(String sql, String[] selectionArgs) throws ARException
    {
        DbStatement statement = null;

        if (!isOpen())
        {
            throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
        try
        {
            // The cursor is owned by the returned DbStatement, and the caller must close it.
            Cursor cursor = _database.rawQuery(sql, selectionArgs);

            statement = new DbStatement();
            statement.setCursor(cursor);
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            throw new ARException(ARException.AR_ERR_DB_FAILED_TO_COMPILE_STATEMENT);
        }

        return statement;
    }

    //------------------------------------------------------------------------------------------------------------------
    // METHODS : SAVEPOINT
    //------------------------------------------------------------------------------------------------------------------


    public static synchronized String generateSavepointName()
    {
        // Example: the first call returns "ARDbConnection1" and the next "ARDbConnection2";
        // closing a connection does not reset the counter.
        _savepointId++;

        return "ARDbConnection" + _savepointId;
    }


    /**
     * SQLite's SAVEPOINT opens a transaction when none is active, so it must be followed by a
     * release or a rollback.
     */
    public String setSavepoint() throws ARException
    {
        String name = generateSavepointName();

        execSQL("SAVEPOINT " + name);

        return name;
    }


    public void setSavepoint(String name) throws ARException
    {
        execSQL("SAVEPOINT " + name);
    }


    /**
     * In SQLite, releasing the outermost savepoint commits its transaction.
     */
    public void releaseSavepoint(String name) throws ARException
    {
        execSQL("RELEASE SAVEPOINT " + name);
    }


    /**
     * For cleanup paths: a null name does nothing, and SQL errors are ignored.
     */
    public void releaseSavepointQuietly(String name)
    {
        if (name != null)
        {
            try
            {
                execSQL("RELEASE SAVEPOINT " + name);
            }
            catch (ARException e)
            {
            }
        }
    }


    /**
     * In SQLite, ROLLBACK TO undoes changes made since the savepoint but keeps it open, so it
     * still needs a release afterward.
     */
    public void rollbackSavepoint(String name) throws ARException
    {
        execSQL("ROLLBACK TO SAVEPOINT " + name);
    }


    public void rollbackSavepointQuietly(String name)
    {
        if (name != null)
        {
            try
            {
                execSQL("ROLLBACK TO SAVEPOINT " + name);
            }
            catch (ARException e)
            {
            }
        }
    }
}
