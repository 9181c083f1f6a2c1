package com.velvedex.ncw;

import com.velvedex.ncoweb.nova.Nova;

/**
 * A report holding the Nova tree it was given. Without content it holds an empty Nova whose type
 * is this class name, which NCWSimpleReportFormat prints without a header.
 */
public class NCWSimpleReport implements NCWReport
{
    protected Nova _content = null;

    public NCWSimpleReport()
    {
    }

    public Nova getContent()
    {
        if (_content == null)
        {
            // Created on the first call and kept afterwards. After setContent(null), the next call
            // creates a fresh empty Nova.
            _content = new Nova(getClass().getName());
        }
        return _content;
    }

    public void setContent(Nova content)
    {
        _content = content;
    }
}
