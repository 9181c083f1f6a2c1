/*
 * Represents an entity whose filter is a fixed string given at construction or through setFilter,
 * rather than one derived from other entities. It also carries a default data source, a filter
 * name and a user-view flag, and getWritable() renders it as an entity(...) text line.
 */
package com.velvedex.wave.entity;

public class EntityFiltered extends EntityNode
{
	String filter;
	EntityResource er;
	String _defaultDataSource;
	String _filterName;

	private boolean useUserView;

	public EntityFiltered( String[] path, EntityResource er, String name, String filter, String view, String metricLabel,
	                       String metricShow, String metricOf, String group, int storeType )
	{
		super( path, er, name, view, metricLabel, metricShow, metricOf, group, storeType );
		this.er = er;
		this.filter = filter;
	}

	public EntityFiltered( String[] path, EntityResource er, String name, String filter, String view, String metricLabel,
	                       String metricShow, String metricOf, int storeType )
	{
		super( path, er, name, view, metricLabel, metricShow, metricOf, storeType );
		this.er = er;
		this.filter = filter;
	}

	public void setDefaultDataSource( String dataSource )
	{
		_defaultDataSource = dataSource;
	}

	public String getDefaultDataSource()
	{
		return _defaultDataSource;
	}

	public void setFilter( String filter )
	{
		this.filter = filter;
	}

	public void setFilterName( String filterName )
	{
		_filterName = filterName;
	}

	public String getFilterName()
	{
		return _filterName;
	}

	/**
	 * Left empty because the filter is held directly and there is nothing to derive.
	 */
	void generateFilter()
	{
	}

	public String getFilter()
	{
		// May return null or empty; EntityDepend.updateFilter skips such filters when combining
		// them.
		return filter;
	}

	public String getWritable()
	{
		String returnable = new String();

		// The view attribute is emitted only when a view is set; a null filter is written as the
		// text null by string concatenation.
		if ( getView() != null )
		{
		        returnable = "entity(" +
			           "name=\"" + getName() + "\"," +
			           "view=\"" + getView() + "\"," +
			           "filter=\"" + getFilter() + "\"," +
			           "metriclabel=\"" + _metricLabel + "\"," +
			           "metricshow=\"" + _metricShow + "\"," +
			           "metricof=\"" + _metricOf + "\")";
		}
		else
		{
		        returnable = "entity(" +
			           "name=\"" + getName() + "\"," +
			           "filter=\"" + getFilter() + "\"," +
			           "metriclabel=\"" + _metricLabel + "\"," +
			           "metricshow=\"" + _metricShow + "\"," +
			           "metricof=\"" + _metricOf + "\")";
		}

		return returnable;
	}

	/**
	 * @param useUserView true if use user views
	 */
	public void setUseUserView( boolean useUserView )
	{
		this.useUserView = useUserView;
	}

	/**
	 * @return true if use user views
	 */
	public boolean isUseUserView()
	{
		return useUserView;
	}

}
