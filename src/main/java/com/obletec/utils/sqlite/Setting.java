/*
 * A name and value pair whose value is stored as a string, with int accessors that convert it.
 * equals compares both fields and treats null as equal only to null.
 */
package com.obletec.utils.sqlite;

import com.obletec.utils.data.Entity;

public class Setting extends Entity
{
    protected String _name = "";

    protected String _value = "";

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public String getValStr()
    {
        return _value;
    }

    public void setValStr(String value)
    {
        this._value = value;
    }

    /**
     * Returns def when the text is not a decimal int. Example: "42" gives 42, while "" or null
     * gives def.
     */
    public int getValInt(int def)
    {
        int value = def;

        try
        {
            value = Integer.parseInt(_value);
        }
        catch (NumberFormatException e)
        {
        }
        
        return value;
    }

    public void setValInt(int value)
    {
        _value = Integer.toString(value);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean res = true;

        if (o != this)
        {
            // Uses getClass, so an instance of a subclass never equals a plain Setting.
            if (o == null || o.getClass() != getClass())
            {
                res = false;
            }
            else
            {
                Setting cmp = (Setting) o;

                if (_name == null && cmp._name != null || _name != null && !_name.equals(cmp._name)
                        || _value == null && cmp._value != null || _value != null
                        && !_value.equals(cmp._value))
                {
                    res = false;
                }
            }
        }

        return res;
    }
}
