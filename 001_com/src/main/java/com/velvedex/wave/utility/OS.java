/*
 * Runs SQL queries and updates against an NCW data source chosen by name, and reads the field
 * names of the alerts.status table. The data source is looked up from NCWDataSourceFactory on
 * every call, and a null or empty name falls back to the factory's default source. The query,
 * update and field-name methods are synchronized on the instance. Each of them catches exceptions,
 * logs them, and signals failure through a null, false or empty result instead of throwing.
 */
package com.velvedex.wave.utility;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWOSUtils;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWSimpleSQLUpdateRequest;
import com.velvedex.ncw.datasource.NCWUpdateResponse;
import com.velvedex.ncw.datasource.db.NCWTableReference;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class OS implements Observer
{
	public static final String MSG_BAD_FILTER = "Unable to parse filter: ";
	private static final String _exceptionQuery = "Exception while performing query. Error: ";
	private static final String _exceptionUpdate = "Exception while performing update. Error: ";
	/**
	 * Table whose columns getFieldNames reports, shared by every instance.
	 */
	protected static final NCWTableReference _tableRef = new NCWTableReference(
			"alerts", "status");
	private String _dataSourceName = "";

	/**
	 * Creates an OS for the named data source.
	 * 
	 * @param dataSourceName
	 */
	public OS(String dataSourceName)
	{
		setDataSourceName(dataSourceName);
	}

	protected void setDataSourceName(String dataSourceName)
	{
		_dataSourceName = dataSourceName;
	}

	/**
	 * Not cached, so a changed name takes effect on the next call. Example: "" or null uses
	 * getDefaultDataSource(), while any other name is passed to getDataSource(name).
	 */
	protected NCWDataSource getDataSource() throws Exception
	{
		NCWDataSource dataSource = null;

		String dataSourceName = getDataSourceName();
		if (dataSourceName != null && !"".equals(dataSourceName))
		{
			dataSource = NCWDataSourceFactory.getInstance()
					.getDataSource(dataSourceName);
		}
		else
		{
			dataSource = NCWDataSourceFactory.getInstance()
					.getDefaultDataSource();
		}

		return dataSource;
	}

	/**
	 * Returns whatever isInAvailable() reports; if the lookup throws, the result is false.
	 */
	public boolean noObjectServersAvailable()
	{
		boolean isAvailable = false;

		try
		{
			isAvailable = getDataSource().isInAvailable();
		}
		catch (Exception e)
		{
			Utility.printStackTrace(e);
		}

		return isAvailable;
	}

	/**
	 * Returns null when anything fails, including a ClassCastException when the resolved source is
	 * not an NCWRelationalDataSource.
	 */
	public synchronized String[] getFieldNames()
	{
		String[] fields = null;
		try
		{
			fields = ((NCWRelationalDataSource) getDataSource())
					.getFieldNames(_tableRef);
		}
		catch (Exception e)
		{
			Utility.printStackTrace(e);
		}
		return fields;
	}

	/**
	 * Each row becomes a String[] of its column values. A non-zero result status gives an empty
	 * Vector, while an exception gives null. The Vector starts at capacity 100 and grows by 100.
	 */
	public synchronized Vector doQuery(String query)
	{
		Vector rows = new Vector(100, 100);
		try
		{
			NCWSimpleSQLQueryRequest request = new NCWSimpleSQLQueryRequest(
					query);
			NCWSimpleSQLQueryResult result = (NCWSimpleSQLQueryResult) getDataSource()
					.doQuery(request);

			if (result.getStatus() == 0)
			{
				List resultsList = result.getResultsList();
				Iterator resultIt = resultsList.iterator();
				while (resultIt.hasNext())
				{
					Object[] rowData = (Object[]) resultIt
							.next();
					String[] convertedRowData = new String[rowData.length];
					for (int col = 0; col < rowData.length; col++)
					{
						// A null column value throws NullPointerException here, which the catch
						// below turns into a null result for the whole query.
						convertedRowData[col] = rowData[col]
								.toString();
					}
					rows.addElement(convertedRowData);
				}
			}
		}
		catch (Exception e)
		{
			LogFile
					.println(_exceptionQuery + e.toString());
			rows = null;
		}

		return rows;
	}

	/**
	 * Returns true only when the response status is 0; the SQL is written to the debug log at
	 * level 5 before it is sent.
	 */
	public synchronized boolean doUpdate(String update)
	{
		boolean executed = false;
		try
		{
			NCWSimpleSQLUpdateRequest updateRequest = new NCWSimpleSQLUpdateRequest();
			updateRequest.setSQL(update);
			Utility.debug(5, update);
			NCWUpdateResponse updateResponse = getDataSource()
					.doUpdate(updateRequest);
			if (updateResponse.getStatus() == 0)
			{
				executed = true;
			}
		}
		catch (Exception e)
		{
			Utility.printStackTrace(e);
			LogFile
					.println(_exceptionUpdate + e.toString());
		}
		return executed;
	}

	public String getOSName()
	{
		return getDataSourceName();
	}

	protected String getDataSourceName()
	{
		return _dataSourceName;
	}

	/**
	 * Static, so it always validates against the factory's default data source name, not an
	 * instance's. Any exception yields false, and the stack trace is printed only when debugging
	 * is on.
	 */
	public static boolean validateFilter(String filter)
	{
		boolean isValidated = false;

		try
		{
			isValidated = NCWOSUtils
					.validateFilter(
							filter,
							NCWDataSourceFactory.getInstance()
									.getDefaultDataSourceName());
		}
		catch (Exception e)
		{
			if (Utility.debug())
			{
				Utility.printStackTrace(e);
			}
		}

		return isValidated;
	}

	@Override
	public void update(Observable ob, Object arg)
	{
	}

	public void addObserver(Observer observer)
	{
	}
}
