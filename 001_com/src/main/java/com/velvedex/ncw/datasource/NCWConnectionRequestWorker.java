package com.velvedex.ncw.datasource;

import com.velvedex.wave.utility.Utility;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public abstract class NCWConnectionRequestWorker
{
    protected Connection _connection = null;
    int _connectionTimeout           = 30;
    protected Statement _stmt;
    protected ResultSet _resultSet;

    public NCWConnectionRequestWorker()
    {
    }

    public int getConnectionTimeout()
    {
        return _connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout)
    {
        Utility.monitor(3,
                "NCWConnectionRequestWorker: setConnectionTimeout : "
                + connectionTimeout);

        if (connectionTimeout > 4)
        {
            _connectionTimeout = connectionTimeout;
        }
    }

    protected Object[] getRow(ResultSet resultSet) throws Exception
    {
        ResultSetMetaData resultSetMetadata = resultSet.getMetaData();
        int columnCount                     = resultSetMetadata.getColumnCount();
        Object[] row                        = new Object[columnCount];

        // JDBC columns are numbered from 1!
        for (int i = 1; i <= columnCount; i++)
        {
            row[i - 1] = getColumnValue(resultSet.getObject(i),
                    resultSetMetadata, i);
        }

        return row;
    }

    protected Object getColumnValue(Object value,
                                     ResultSetMetaData resultSetMetadata,
                                     int index) throws Exception
    {
        int columnType = resultSetMetadata.getColumnType(index);

        if (isSybaseVarChar(columnType))
        {
            value = adjustSybaseVarCharValue((String) value,
                    resultSetMetadata.getColumnDisplaySize(index));
        }

        return value;
    }

    protected Object adjustSybaseVarCharValue(String value, int displaySize)
    {
        if (value == null)
        {
            return value;
        }

        int length = value.length();

        // A trailing NUL character marks a value padded up to the column
        // display size, hence we remove it.
        if (length > 0 && value.charAt(length - 1) == '\u0000')
        {
            value = value.substring(0, length - 1);
        }

        return value;
    }

    protected boolean isSybaseVarChar(int columnType)
    {
        // VARCHAR or LONGVARCHAR (-1) columns
        return (columnType == Types.VARCHAR) || (columnType == -1);
    }

    protected int executeUpdate(String updateString) throws SQLException
    {
        Statement stmt = null;
        int rowCount   = 0;

        try
        {
            stmt = getConnection().createStatement();
            stmt.setQueryTimeout(getConnectionTimeout());
            rowCount = stmt.executeUpdate(updateString);
        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }

        return rowCount;
    }

    protected void closeJdbcObjs()
    {
        if (_resultSet != null)
        {
            try
            {
                _resultSet.close();
            }
            catch(SQLException sqle1)
            {
                Utility.printStackTrace(sqle1);
            }
        }

        if (_stmt != null)
        {
            try
            {
                _stmt.close();
            }
            catch (SQLException sqle2)
            {
                Utility.printStackTrace(sqle2);
            }
        }
    }

    protected ResultSet getResultSet(String query) throws SQLException
    {
        closeJdbcObjs();
        _stmt = getConnection().createStatement();
        _stmt.setQueryTimeout(getConnectionTimeout());
        _stmt.executeQuery(query);
        _resultSet = _stmt.getResultSet();

        return _resultSet;
    }

    public Connection getConnection()
    {
        return this._connection;
    }

    public void setConnection(Connection connection)
    {
        this._connection = connection;
    }
}
