package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.wave.fvbuilder.SortColumn;
import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.fvbuilder.ViewBox;
import com.velvedex.wave.fvbuilder.VisualEntry;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of View based on XML repository.
 *
 */
public final class XMLView extends XMLData
    implements View
{
    /**
     * Constructor initializes the view box and view name
     * of this view.
     *
     * @param viewbox the view box of this view
     * @param name the name of this view
     */
    public XMLView(XMLViewBox viewbox, String name)
    {
        this.viewbox = viewbox;
        this.viewName = name;
    }

    /** the view box of this view */
    private XMLViewBox viewbox = null;

    /** the fields under this view */
    private HashMap visualentrys = new HashMap();

    private HashMap sortcolumns = new HashMap();

    /** the name of this view */
    private String viewName = null;

    private int _viewtype     = 0;

    public int  getViewtype()
    {
        return(this._viewtype);
    }

    public void setViewtype(int type)
    {
        this._viewtype = type;
    }


    public String getViewName()
    {
        return this.viewName;
    }

    public ViewBox getViewBox()
    {
        return this.viewbox;
    }
    
    /**
     * @return all visual entrys of this view in sorted order
     */
    public VisualEntry[] getVisualEntrys()
    {
        // Entries are placed by sequence number, not map order. For example, numbers 0, 2, 1 fill
        // slots 0, 2, 1.
        synchronized(visualentrys)
        {
            VisualEntry[] results = new VisualEntry[visualentrys.size()];
            VisualEntry[] values  = new VisualEntry[visualentrys.size()];
            visualentrys.values().toArray(values);
            for (int i=0; i<values.length; i++)
            {
                VisualEntry entry = values[i];
                final int sequenceNum = entry.getSequenceNumber();
                // A number outside 0..size-1 is dropped and leaves a null slot. When two entries
                // share a number, the later one wins and the other slot stays null.
                if (sequenceNum >= 0 && sequenceNum < results.length)
                    results[sequenceNum] = entry;
            }

            return results;
        }
    }

    /**
     * @return all Sort Columns of this view in sorted order
     */
    public SortColumn[] getSortColumns()
    {
        synchronized(sortcolumns)
        {
            // The same placement rule applies here. Gaps or duplicates in the sequence numbers
            // leave null slots in the returned array.
            SortColumn[] results = new SortColumn[sortcolumns.size()];
            SortColumn[] values  = new SortColumn[sortcolumns.size()];
            sortcolumns.values().toArray(values);
            for (int i=0; i<values.length; i++)
            {
                SortColumn entry = values[i];
                final int sequenceNum = entry.getSequenceNumber();
                if (sequenceNum >= 0 && sequenceNum < results.length)
                    results[sequenceNum] = entry;
            }

            return results;
        }
    }

    /**
     * The idea of this method is that a view may be built for one object server but
     * we may chose to display the information in the view for another. In this case,
     * we will have a set of field names for ObjectServerX but may wish to display them
     * using ObjectServerY. There may be a subset of the fields used to build the view
     * which don't exist in ObjectServerY. These fields need to be filtered out. Thus,
     * the problem arises when wanting to 'apply' the view to another data source. This 
     * method allows us the'check' whether we can use a view on an object server and
     * returns a 'filtered' list. The list of fields which don't exist in the specified
     * datasource are excluded from the list.
     * 
     * One point to note though is that the view doesn't record the dataSource on which
     * it was built. To tell the truth it would be good if it did.
     * 
     * @param dataSourceName - the name of the datasource the view will be applied to
     * 
     * @return List - the list of the sort columns from the view, after filtering out
     * the fields which don't exist on the specified datasource.
     */
    public List getFilteredSortColumns(String dataSourceName)
    {
        List filteredSortColumns = new ArrayList();

        // getSortColumns never returns null, but its elements may be null. A null element would
        // make getFieldName throw, and the outer catch ends the loop.
        SortColumn[] sortCols = getSortColumns();
        if (sortCols != null)
        {
            // Field existence is always checked against alerts.status. The "Serial" field is only
            // a placeholder that setField replaces on each iteration.
            NCWTableReference viewTable = new NCWTableReference("alerts", "status");
            NCWFieldAddress address = new NCWFieldAddress(viewTable, "Serial");
            // Any failure, including a lookup of an unknown data source or a failed cast, is only
            // logged. The columns collected so far are still returned.
            try {
                NCWRelationalDataSource dataSource = (NCWRelationalDataSource)
                    NCWDataSourceFactory.getInstance().getDataSource(dataSourceName);
                for(int i=0; i<sortCols.length; i++)
                {
                    address.setField(sortCols[i].getFieldName());
                    if (dataSource.fieldExists(address))
                        filteredSortColumns.add(sortCols[i]);
                }
            } catch (Exception e)
            {
                Utility.printStackTrace(e);
            }
        }               
            
        return filteredSortColumns; 
    }
    

    /**
     * The idea of this method is that a view may be built for one object server but
     * we may chose to display the information in the view for another. In this case,
     * we will have a set of field names for ObjectServerX but may wish to display them
     * using ObjectServerY. There may be a subset of the fields used to build the view
     * which don't exist in ObjectServerY. These fields need to be filtered out. Thus,
     * the problem arises when wanting to 'apply' the view to another data source. This 
     * method allows us the'check' whether we can use a view on an object server and
     * returns a 'filtered' list. The list of fields which don't exist in the specified
     * datasource are excluded from the list.
     * 
     * One point to note though is that the view doesn't record the dataSource on which
     * it was built. To tell the truth it would be good if it did.
     * 
     * @param dataSourceName - the name of the datasource the view will be applied to
     * 
     * @return list - the list of the visual entries from the view, after filtering out
     * the fields which don't exist on the specified datasource.
     */
    public List getFilteredVisualEntries(String dataSourceName)
    {
        List filteredVisEntries = new ArrayList();

        VisualEntry[] visEntries = getVisualEntrys();
        if (visEntries != null)
        {
            // The same placeholder address as for sort columns: alerts.status, with the field
            // swapped in each iteration.
            NCWTableReference viewTable = new NCWTableReference("alerts", "status");
            NCWFieldAddress address = new NCWFieldAddress(viewTable, "Serial");
            try {
                NCWRelationalDataSource dataSource = (NCWRelationalDataSource)
                    NCWDataSourceFactory.getInstance().getDataSource(dataSourceName);
                for(int i=0; i<visEntries.length; i++)
                {
                    // Here a failure for one entry skips only that entry, so the remaining entries
                    // are still checked.
                    try {
                        address.setField(visEntries[i].getFieldName());
                        if (dataSource.fieldExists(address))
                            filteredVisEntries.add(visEntries[i]);
                    } catch(Throwable t)
                    {
                        Utility.debug(1, "Field '" + address.getField() +
                            "' does not exist in DataSource '" + dataSourceName);
                    }
                }
            } catch (Exception e)
            {
                Utility.printStackTrace(e);
                Utility.debug(1, "caught Exception  " + e.getMessage());
            }
        }               
            
        return filteredVisEntries; 
    }
    
    /**
     * As this view may be used on different object servers it may be the case that
     * some fields will be defined on one object server but not on another. We may
     * want to select the list of sort columns from the view, filter out the invalid
     * ones and dynamically build a statement from the filtered list.
     * 
     * @param dataSourceName - the name of the data source we want to use the view on.
     * 
     * @return filteredSortStatement - the statement built from the filtered list of 
     * sort columns, or the default if there are no sort columns.
     * 
     */
    public String getFilteredSortStatement(String dataSourceName)
    {
        // This default is used when no sort columns survive the filtering, including when the data
        // source lookup fails.
        String statement = " order by Severity desc ";
        List sortCols = getFilteredSortColumns(dataSourceName);
        if (sortCols.size() > 0)
        {
            StringBuffer statementBuf = new StringBuffer(" order by "); 
            int j=0;
            for (Iterator i=sortCols.iterator(); i.hasNext(); j++)
            {
                SortColumn sortCol = (SortColumn) i.next();
                // Field names and orders are appended without quoting; they come straight from the
                // stored view.
                statementBuf.append(sortCol.getFieldName());
                statementBuf.append(" ");
                statementBuf.append(sortCol.getOrder());
                // The separator goes between items only. For example, Severity desc and Node asc
                // give " order by Severity desc, Node asc".
                if (j != (sortCols.size() - 1))
                    statementBuf.append(", ");
            }
            statement =statementBuf.toString();
        }
        return statement;
    }  
  
    public VisualEntry getVisualEntry(String name)
    {
        synchronized(visualentrys)
        {
            return (VisualEntry) visualentrys.get(name);
        }
    }

    public VisualEntry createVisualEntry(String fieldName)
    {
        synchronized(visualentrys)
        {
            // A duplicate field name throws rather than replacing the existing entry.
            if (visualentrys.get(fieldName) != null)
            {
                 throw new IllegalArgumentException(
                       "Duplicate field name '" + fieldName + "' for visual entry");
            }
            VisualEntry ve = new XMLVisualEntry(this, fieldName);
            synchronized(visualentrys)
            {
                visualentrys.put(fieldName, ve);
            }
            return ve;
        }
    }

    public void removeVisualEntry(VisualEntry ve)
    {
        // This uses identity: an entry that belongs to another view is refused even if it has the
        // same field name.
        if (this != ve.getView())
            throw new IllegalArgumentException("VisualEntry not associated with this view");
        synchronized(visualentrys)
        {
            visualentrys.remove(ve.getFieldName());
        }
    }

    public SortColumn getSortColumn(String name)
    {
        synchronized(sortcolumns)
        {
            return (SortColumn) sortcolumns.get(name);
        }
    }

    public SortColumn createSortColumn(String fieldName)
    {
        synchronized(sortcolumns)
        {
            // A duplicate field name throws, so each field can be a sort column at most once per
            // view.
            if (sortcolumns.get(fieldName) != null)
            {
                 throw new IllegalArgumentException(
                       "Duplicate field name '" + fieldName + "' for sort column");
            }
            SortColumn sc = new XMLSortColumn(this, fieldName);
            synchronized(sortcolumns)
            {
                sortcolumns.put(fieldName, sc);
            }

            return sc;
        }
    }

    public void removeSortColumn(SortColumn sc)
    {
        if (this != sc.getView())
            throw new IllegalArgumentException("SortColumn not associated with this view");
        synchronized(sortcolumns)
        {
            sortcolumns.remove(sc.getFieldName());
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("View[");
        sb.append("viewName='");
        sb.append(this.viewName);
        sb.append("'");

        sb.append(", Object Server='");
        sb.append(this.os);
        sb.append("'");
        sb.append("]");
        return sb.toString();
    }
}
