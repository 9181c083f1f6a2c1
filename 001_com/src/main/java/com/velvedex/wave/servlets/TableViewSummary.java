/*
 * Holds the outcome of one table render: the entity name, the inclusive start and end row indexes,
 * the total row count, the per-severity counts and the column selection. renderTable builds it
 * with the count-taking constructor and then attaches the columns through setTableViewColumns.
 */
package com.velvedex.wave.servlets;

public class TableViewSummary {

	protected String _entityName = null;

	protected int _startPoint = 0;

	protected int _endPoint = 0;

	protected int _totalRows = 0;
	
	/**
	 * Stays null unless it is set through the columns constructor or setTableViewColumns.
	 */
	protected TableViewColumns _columns = null; 

	/**
	 * Seven slots, one for each severity 0 to 5 and slot 6 for any other; null when built without
	 * counts.
	 */
	protected int[] _alertCount = null;

	public TableViewSummary(String entityName, int startPoint, int endPoint, int totalRows, int[] alertCount) {
		this(entityName, startPoint, endPoint, totalRows);
		_alertCount = alertCount;
	}
	
	public TableViewSummary(String entityName, int startPoint, int endPoint, int totalRows) {		
		_entityName = entityName;
		_startPoint = startPoint;
		_endPoint = endPoint;
		_totalRows = totalRows;
	}
	
	public TableViewSummary(String entityName, int startPoint, int endPoint, int totalRows, TableViewColumns columns) {
		this(entityName, startPoint, endPoint, totalRows);
		_columns = columns;
	}	
	
	
	public String getEntityName() {
		return _entityName;
	}

	public void setTableViewColumns(TableViewColumns columns) {
		_columns = columns;
	}

	public TableViewColumns getTableViewColumns() {
		return _columns;
	}
	
	public int getStartPoint() {
		return _startPoint;
	}

	public int getEndPoint() {
		return _endPoint;
	}

	public int[] getAlertCount() {
		return _alertCount;
	}

	public int getTotalRows() {
		return _totalRows;
	}

	@Override
	public String toString() {
		// Shows only the start, end and total; the entity name is left out.
		return "( " + _startPoint 
			+ " | " + _endPoint 
			+ " | " + _totalRows 
			+ " ) ";
	}
}
