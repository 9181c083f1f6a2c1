package com.velvedex.wave.fvbuilder;

import java.util.List;

/**
 * A view of the view builder: the columns (visual entries) and the sort columns of an event
 * list, each placed by its sequence number.
 */
public interface View extends Data
{
    /**
     * Unique within its box, since createView rejects a duplicate name.
     */
    public String getViewName();

    public ViewBox getViewBox();

    /**
     * @param type 0 for a view of a user's box, 1 for a global one
     */
    public void setViewtype(int type);

    /**
     * The columns, each placed by its sequence number.
     */
    public VisualEntry[] getVisualEntrys();

    public VisualEntry getVisualEntry(String fieldName);

    public VisualEntry createVisualEntry(String fieldName);

    public void removeVisualEntry(VisualEntry visualEntry);

    public SortColumn[] getSortColumns();

    public SortColumn createSortColumn(String fieldName);

    /**
     * Takes the SortColumn itself; get it from getSortColumns first.
     */
    public void removeSortColumn(SortColumn sortColumn);

    /**
     * @return the visual entries whose fields the data source has
     */
    public List getFilteredVisualEntries(String dataSourceName);

    /**
     * @return the " order by ..." clause of the sort columns the data source has
     */
    public String getFilteredSortStatement(String dataSourceName);
}
