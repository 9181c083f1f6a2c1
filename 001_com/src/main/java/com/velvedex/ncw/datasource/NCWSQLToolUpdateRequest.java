package com.velvedex.ncw.datasource;

import com.velvedex.ncw.datasource.config.NCWUserIdentifier;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

/**
 * The update of an SQL tool: a MessageFormat pattern ({0}, {1}, with quotes doubled) and the
 * parameters that fill it, keyed by their Integer index.
 */
public class NCWSQLToolUpdateRequest extends NCWSimpleSQLUpdateRequest
{
    protected Map _toolUpdateParams = null;

    protected NCWUserIdentifier _userId = null;

    public NCWSQLToolUpdateRequest(String pattern, Map toolUpdateParams)
    {
        // The pattern is stored as the plain SQL, and getSQL fills in the parameters each time it
        // is called.
        setSQL(pattern);
        _toolUpdateParams = toolUpdateParams;
    }

    public Map getToolUpdateParams()
    {
        return _toolUpdateParams;
    }

    public void setUserID(NCWUserIdentifier userId)
    {
        _userId = userId;
    }

    /**
     * @return the pattern with each parameter's current SQL text in its place
     */
    public String getSQL()
    {
        // args is sized by the largest index, so gaps stay null. Example: keys 0 and 2 give three
        // args, and {1} is filled with the text null.
        int size = 0;
        for (Iterator i = _toolUpdateParams.keySet().iterator(); i.hasNext();)
        {
            size = Math.max(size, ((Integer) i.next()).intValue() + 1);
        }

        Object[] args = new Object[size];
        for (Iterator i = _toolUpdateParams.keySet().iterator(); i.hasNext();)
        {
            Integer index = (Integer) i.next();
            // toSQLString is called on every getSQL, so later changes to a parameter show up.
            args[index.intValue()] = ((NCWToolUpdateParam) _toolUpdateParams.get(index)).toSQLString();
        }

        // MessageFormat takes single quotes as quoting, so a literal quote in the pattern must be
        // written as two.
        return MessageFormat.format(super.getSQL(), args);
    }
}
