package com.velvedex.ncw.datasource.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * The read servers (NCWOSDefinitions) of a multi server data source.
 */
public class NCWReadCloudDefinition
{
    protected List _osDefinitions = new ArrayList();

    /**
     * Returns the live list, so callers adding to it change this definition.
     */
    public List getOSDefinitions()
    {
        return _osDefinitions;
    }

    public void setOSDefinitions(List osDefinitions)
    {
        _osDefinitions = osDefinitions;
    }
}
