package com.ibm.tivoli.ncw.portlet;

import java.util.List;

import org.apache.struts.util.LabelValueBean;

/**
 * Table view form values: the map whose entities are listed and the number of rows shown.
 */
public class TableviewPortletValueBean extends PortletValueBean
{
    private String mapName;
    /**
     * Text like the other sizes; PortletData.DEFAULT_MAXROWS is "20".
     */
    private String maxRows;
    /**
     * Label and value options for the map choice; stored as given, not copied.
     */
    private List<LabelValueBean> allMaps;

    public void setMapName(String mapName)
    {
        this.mapName = mapName;
    }

    public void setMaxRows(String maxRows)
    {
        this.maxRows = maxRows;
    }

    public void setAllMaps(List<LabelValueBean> allMaps)
    {
        this.allMaps = allMaps;
    }

    public String getMapName()
    {
        return mapName;
    }

    public String getMaxRows()
    {
        return maxRows;
    }

    public List<LabelValueBean> getAllMaps()
    {
        return allMaps;
    }
}
