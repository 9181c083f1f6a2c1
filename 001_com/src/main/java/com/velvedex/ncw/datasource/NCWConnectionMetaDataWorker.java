/*
 * A resync rebuilds the table cache by calling cacheMetaDataResults, which reads every column
 * under the connection's mutex, groups the columns by "database.table", turns each group into an
 * NCWFieldDes array and then swaps in the whole map at once. The lookup methods read only that
 * cached map and never touch the connection. getFieldDescriptors is the base lookup that the other
 * lookups build on. setDatabaseMetaData must be called before any read or lookup, because it
 * supplies the connection.
 */
package com.velvedex.ncw.datasource;

import com.velvedex.ncw.datasource.config.NCWResyncable;
import com.velvedex.ncw.datasource.db.NCWDatabaseMetaData;
import com.velvedex.ncw.datasource.db.NCWField;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.wave.utility.Utility;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the fields of every table from the JDBC meta data of a connection and keeps them, in table
 * order and in their own case, with the ObjectServer field type codes:
 * 0 integer, 1 time, 2 string (also any type not listed), 4 boolean, 5 incrementing integer
 * (Serial), 6 real, 8 64 bit integer. The tables are read again on every resync of the config.
 */
public class NCWConnectionMetaDataWorker implements NCWDBMetaDataProvider, NCWResyncable
{
    public static final int INTEGER_TYPE = 0;

    public static final int TIME_TYPE = 1;

    public static final int STRING_TYPE = 2;

    public static final int BOOLEAN_TYPE = 4;

    public static final int INCR_TYPE = 5;

    public static final int REAL_TYPE = 6;

    public static final int INT64_TYPE = 8;

    /**
     * The source of the NCWConnection; while it is unset, getNCWConnection throws a
     * NullPointerException.
     */
    protected NCWDatabaseMetaData _databaseMetaData = null;

    /**
     * "database.table" to the NCWFieldDes[] of the table; replaced as a whole on each read.
     */
    protected Map _tables = new HashMap();

    public void setDatabaseMetaData(NCWDatabaseMetaData databaseMetaData)
    {
        _databaseMetaData = databaseMetaData;
    }

    protected NCWConnection getNCWConnection()
    {
        return _databaseMetaData.getNCWConnection();
    }

    /**
     * @return the JDBC meta data of the current connection, or null while there is none
     */
    public DatabaseMetaData getMetaData()
    {
        // The connection is null while the data source is not connected; this method then returns
        // null rather than throwing.
        Connection connection = getNCWConnection().getConnection();
        if (connection == null)
        {
            return null;
        }
        try
        {
            return connection.getMetaData();
        }
        catch (SQLException SQLEx)
        {
            Utility.printStackTrace(SQLEx);
            return null;
        }
    }

    public void resync() throws NCWDataSourceException
    {
        cacheMetaDataResults();
    }

    /**
     * Reads the fields of all tables. A failure is logged and keeps what was read before.
     */
    public void cacheMetaDataResults()
    {
        // The new map is filled on the side, so lookups keep using the previous map until the read
        // has finished.
        Map tables = new HashMap();
        NCWConnection ncwConnection = getNCWConnection();

        // Locking the connection's mutex keeps this read apart from other code that locks the same
        // mutex.
        synchronized (ncwConnection.getConnectionMutex())
        {
            DatabaseMetaData metaData = ncwConnection.isInAvailable() ? getMetaData() : null;
            if (metaData == null)
            {
                Utility.monitor(1, "No meta data for " + ncwConnection.getName() + ", connection is not available.");
                // This early return skips the swap, so the previous tables stay in use.
                return;
            }

            ResultSet columns = null;
            try
            {
                // Null catalog and schema patterns together with "%" for the table and column
                // select every column that the driver reports.
                columns = metaData.getColumns(null, null, "%", "%");
                while (columns.next())
                {
                    // The schema is preferred and the catalog is used when the driver reports no
                    // schema. For example, a null schema, catalog "alerts" and table "status" give
                    // the key "alerts.status".
                    String database = columns.getString("TABLE_SCHEM");
                    if (database == null)
                    {
                        database = columns.getString("TABLE_CAT");
                    }
                    String key = getKey(database, columns.getString("TABLE_NAME"));
                    List fields = (List) tables.get(key);
                    if (fields == null)
                    {
                        fields = new ArrayList();
                        tables.put(key, fields);
                    }
                    // Columns are appended in the order that getColumns returns them, which JDBC
                    // defines as ending with ORDINAL_POSITION, so each table keeps its column
                    // order. Only "YES" in IS_AUTOINCREMENT marks a column as auto-incrementing.
                    fields.add(new NCWField(columns.getString("COLUMN_NAME"), getFieldType(columns.getInt("DATA_TYPE"),
                            "YES".equals(columns.getString("IS_AUTOINCREMENT")))));
                }
            }
            catch (SQLException SQLEx)
            {
                Utility.printStackTrace(SQLEx);
                // After an SQL failure the method returns without swapping; the finally block
                // still closes the result set.
                return;
            }
            finally
            {
                try
                {
                    if (columns != null)
                        columns.close();
                }
                catch (SQLException SQLEx)
                {
                    Utility.printStackTrace(SQLEx);
                }
            }
        }

        // Each List is replaced by an NCWFieldDes array through setValue, which changes values but
        // not the map's structure while iterating.
        for (Iterator i = tables.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            List fields = (List) entry.getValue();
            entry.setValue(fields.toArray(new NCWFieldDes[fields.size()]));
        }
        // The map is published by a single reference assignment once every table is complete.
        _tables = tables;
        Utility.monitor(2, "Meta data of " + tables.size() + " tables read for " + ncwConnection.getName());
    }

    /**
     * Maps a java.sql.Types code to the ObjectServer field type code.
     */
    protected int getFieldType(int sqlType, boolean autoIncrement)
    {
        // For example, INTEGER with auto-increment gives 5, BIGINT without it gives 8, and VARCHAR
        // falls to the default, 2.
        switch (sqlType)
        {
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            return autoIncrement ? INCR_TYPE : INTEGER_TYPE;
        case Types.BIGINT:
            return autoIncrement ? INCR_TYPE : INT64_TYPE;
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
        case Types.DATE:
        case Types.TIME:
        case Types.TIME_WITH_TIMEZONE:
            return TIME_TYPE;
        case Types.BOOLEAN:
        case Types.BIT:
            return BOOLEAN_TYPE;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return REAL_TYPE;
        default:
            return STRING_TYPE;
        }
    }

    protected String getKey(String database, String table)
    {
        // A null database name becomes the text "null", giving keys such as "null.status".
        return database + "." + table;
    }

    /**
     * Throws NullPointerException for a null reference and IllegalArgumentException for a table
     * missing from the last successful read. It returns the array held in the cache itself.
     */
    public NCWFieldDes[] getFieldDescriptors(NCWTableReference tableRef) throws NullPointerException, IllegalArgumentException
    {
        if (tableRef == null)
            throw new NullPointerException();

        NCWFieldDes[] fields = (NCWFieldDes[]) _tables.get(getKey(tableRef.getDatabaseName(), tableRef.getTableName()));
        if (fields == null)
            throw new IllegalArgumentException("No table " + tableRef.getDatabaseName() + "." + tableRef.getTableName()
                    + " known in " + getNCWConnection().getName());
        return fields;
    }

    public NCWFieldDes getFieldDescriptor(NCWFieldAddress address) throws NullPointerException, IllegalArgumentException
    {
        if (address == null)
            throw new NullPointerException();

        // An unknown table propagates IllegalArgumentException, while a known table without the
        // field returns null. The name match is case-sensitive.
        NCWFieldDes[] fields = getFieldDescriptors(address.getTableReference());
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i].getFieldName().equals(address.getField()))
                return fields[i];
        }
        return null;
    }

    public boolean fieldExists(NCWFieldAddress address)
    {
        try
        {
            // Returns false both for an unknown table and for a missing field; a null address
            // still throws NullPointerException.
            return getFieldDescriptor(address) != null;
        }
        catch (IllegalArgumentException IAEx)
        {
            return false;
        }
    }

    public String[] getFieldNames(NCWTableReference tableRef) throws NullPointerException, IllegalArgumentException,
            NCWDataSourceException
    {
        NCWFieldDes[] fields;
        try
        {
            fields = getFieldDescriptors(tableRef);
        }
        catch (IllegalArgumentException IAEx)
        {
            // An unknown table is reported as an NCWDataSourceException with the same message,
            // while a null reference still throws NullPointerException.
            throw new NCWDataSourceException(IAEx.getMessage());
        }

        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++)
        {
            names[i] = fields[i].getFieldName();
        }
        return names;
    }
}
