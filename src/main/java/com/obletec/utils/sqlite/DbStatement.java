/*
 * Wraps a Cursor from rawQuery: step moves to the next row, and the typed getters read columns of
 * the current row, turning cursor exceptions into AR_ERR_DB_FAILED_TO_FETCH. A cursor must be set
 * before any call, or every method throws, and close must be called once reading is done.
 */
package com.obletec.utils.sqlite;

import android.database.Cursor;

import com.obletec.utils.exception.ARException;

public class DbStatement
{
    //------------------------------------------------------------------------------------------------------------------
	// PROPERTIES
    //------------------------------------------------------------------------------------------------------------------

    protected Cursor _cursor;
    protected boolean _movedToFirst = false;

    
	//------------------------------------------------------------------------------------------------------------------
    // SETTERS
    //------------------------------------------------------------------------------------------------------------------

    public void setCursor(Cursor cursor) throws ARException
    {
    	if (cursor == null)
    	{
    		throw new ARException(ARException.AR_ERR_DB_BAD_CURSOR);
    	}

    	_cursor = cursor;
	}
    
    //------------------------------------------------------------------------------------------------------------------
    // METHODS
    //------------------------------------------------------------------------------------------------------------------
    
    public boolean step() throws ARException
    {
        if (_cursor == null)
        {
        	throw new ARException(ARException.AR_ERR_DB_BAD_CURSOR);
        }
        
		// A new cursor sits before the first row, so the first step moves to row 0. Example: with
		// 2 rows the calls return true, true, false; with none, the first returns false.
		return _cursor.moveToNext();
    }

    public int getColumnIndex(String colName) throws ARException
    {
    	if (_cursor == null)
        {
        	throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
    	
        // Cursor.getColumnIndex returns -1 when the column does not exist.
        return _cursor.getColumnIndex(colName);
	}
    
    public int getCount() throws ARException
    {
    	if (_cursor == null)
        {
        	throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }

        // The total number of rows, whatever the current position.
        return _cursor.getCount();
	}
    
    public int getInt(int index) throws ARException
    {
    	int value = 0;
    	
    	if (_cursor == null)
        {
        	throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }

    	// Reading before the first step or after the last one makes the cursor throw, which is
    	// reported as a fetch error.
    	try
    	{
    		value = _cursor.getInt(index);
		}
        catch (Exception e)
        {
        	throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH);
        }
    	
    	return value;
	}
    
    public long getLong(int index) throws ARException
    {
    	long value = 0;
    	
    	if (_cursor == null)
        {
        	throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }

    	try
    	{
    		value = _cursor.getLong(index);
		}
        catch (Exception e)
        {
        	throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH, e);
        }
    	
    	return value;
	}
    
    public double getDouble(int index) throws ARException
    {
    	double value = 0;
    	
    	if (_cursor == null)
        {
        	throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }

    	try
    	{
    		value = _cursor.getDouble(index);
		}
        catch (Exception e)
        {
        	throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH, e);
        }
    	
    	return value;
	}

    public float getFloat(int index) throws ARException
    {
        float value = 0;
        
        if (_cursor == null)
        {
            throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }

        try
        {
            value = _cursor.getFloat(index);
        }
        catch (Exception e)
        {
            throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH, e);
        }
        
        return value;
    }
    
    public String getString(int index) throws ARException
    {
    	String value = "";
    	
    	if (_cursor == null)
        {
        	throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
        
    	try
    	{
    		value = _cursor.getString(index);
		}
        catch (Exception e)
        {
        	throw new ARException(ARException.AR_ERR_DB_FAILED_TO_FETCH, e);
        }
    	
    	return value;
	}
    
    public void close() throws ARException
    {
    	if (_cursor == null)
        {
        	throw new ARException(ARException.AR_ERR_DB_BAD_CONNECTION);
        }
        
        // The cursor field stays set after closing.
        _cursor.close();
	}
}
