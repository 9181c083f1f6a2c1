/*
 * Finds, in one query, the master value for each given associated row id. By default it reads
 * MasterSerial from the alerts.status rows whose Serial is in the list. The setters can point it
 * at other fields or another table before getMasterRowIDs builds the statement.
 */
package com.velvedex.ncw.datasource;

import com.velvedex.ncw.datasource.db.NCWField;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;

import java.text.MessageFormat;
import java.util.Iterator;

class NCWMasterRowIDProvider
{
	/**
	 * Placeholders: {0} is the master field, {1}.{2} the database and table, {3} the associated
	 * field, {4} the comma-separated ids.
	 */
	protected String _sql 				= "select {0} from {1}.{2} where {3} in ( {4} );";
	protected NCWTableReference _tableRef	= new NCWTableReference("alerts", "status");
	protected NCWFieldDes _masterFieldDes	= new NCWField("MasterSerial");
	protected NCWFieldDes _associatedFieldDes = new NCWField("Serial");
	
	public void setMasterField(NCWFieldDes fieldDes)
	{
		_masterFieldDes = fieldDes;
	}
	
	public NCWFieldDes getMasterField()
	{
		return _masterFieldDes;
	}
	
	public void setAssociatedField(NCWFieldDes fieldDes)
	{
		_associatedFieldDes = fieldDes;
	}
	
	public NCWFieldDes getAssociatedField()
	{
		return _associatedFieldDes;
	}

	public void setTableReference(NCWTableReference tableRef)
	{
		_tableRef = tableRef;
	}
	
	public NCWTableReference getTableReference()
	{
		return _tableRef;
	}

	Object[] getMasterRowIDs(Object[] associateRowIds, NCWDataSource dataSource)
	throws Exception
	{
		// An empty array returns null rather than an empty array, and no query runs.
		if(associateRowIds.length == 0)
		{
			return null;
		}
		String associatedRowListStr = "";
		// For ids {5, "6"} the list is "5,6", so the statement becomes "select MasterSerial from
		// alerts.status where Serial in ( 5,6 );".
		for(int i = 0; i < associateRowIds.length; i++)
		{
			associatedRowListStr += toRowIdLiteral(associateRowIds[i]);
			if(i < associateRowIds.length-1)
				associatedRowListStr += ",";
			
		}
		Object[] args = new Object[5];
                int i = 0;
                args[ i++ ] = this._masterFieldDes.getFieldName();
		args[ i++ ] = this._tableRef.getDatabaseName();
		args[ i++ ] = this._tableRef.getTableName();
		args[ i++ ] = this._associatedFieldDes.getFieldName();
		args[ i++ ] = associatedRowListStr;

		String finalSQL = MessageFormat.format(_sql, args);
		NCWSimpleSQLQueryRequest request = new NCWSimpleSQLQueryRequest(finalSQL);
		NCWSimpleSQLQueryResult results = (NCWSimpleSQLQueryResult) dataSource.doQuery(request); 
		// Only column 0 of each returned row is kept, so there is one entry per result row, and
		// that count can differ from the number of ids passed in.
		Object[] resultsArray = new Object[ results.getResultsList().size() ];
		int j = 0;
		for(Iterator iu = results.getResultsList().iterator(); iu.hasNext();)
		{
			resultsArray[ j ] = ( ( Object[] ) iu.next() )[ 0 ];
			j++;
		}
	
		return resultsArray;
	}

	private static String toRowIdLiteral(Object rowId)
	{
		// Numbers keep only their long value; other ids are parsed from trimmed text and throw
		// NumberFormatException when not an integer.
		if (rowId instanceof Number)
			return String.valueOf(((Number) rowId).longValue());
		return String.valueOf(Long.parseLong(rowId.toString().trim()));
	}
}
