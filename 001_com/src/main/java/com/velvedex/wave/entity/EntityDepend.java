/*
 * Represents an entity whose filter is built by OR-ing the filters of the other entities named in
 * its dependency list. resolve() must run first: it looks each name up through EntityResource,
 * resolves those nodes recursively and stores them in nodes, with the cref flag catching cycles.
 * getFilter() then builds the combined filter once and caches it. stateChanged() from a dependency
 * swaps in the changed node, rebuilds the filter and wakes this node's own listeners.
 * getWritable() turns the node back into its entitylist(...) text line.
 */
package com.velvedex.wave.entity;

import com.velvedex.wave.utility.Utility;

import javax.swing.event.ChangeEvent;

// Depends in the form of:
// entitylist( name="somename", list="entityname1|entitynameb|entitytopob" )
public class EntityDepend extends EntityNode
implements EntityNodeChangeListener
{
	/**
	 * Kept index-aligned with nodes: depends[i] names the entity held at nodes[i], which
	 * getLocation relies on.
	 */
	String[] depends; // actual names of the depends
	/**
	 * Stays null until resolve() fills it, so event handling and filter building need a resolved
	 * node.
	 */
	EntityNode[] nodes; // holds the references to the nodes.

	EntityResource er = null;
	/**
	 * Set while this node is being resolved; finding it already set means resolution looped back
	 * here, e.g. A lists B and B lists A.
	 */
	boolean cref = false;
	boolean resolved = false;

	Object _filterLock = new Object();
	String _filter = null;

	public EntityDepend( String[] path, EntityResource er, String name, String[] depends, String view,
	                     String metricLabel, String metricShow, String metricOf, String group, int storeType )
	{
		super( path, er, name, view, metricLabel, metricShow, metricOf, group, storeType );
		this.er = er;
		this.depends = depends;
	}

	public EntityDepend( String[] path, EntityResource er, String name, String[] depends, String view,
	                     String metricLabel, String metricShow, String metricOf, int storeType )
	{
		super( path, er, name, view, metricLabel, metricShow, metricOf, storeType );
		this.er = er;
		this.depends = depends;
	}

	//
	// this is to get the dependency names which is needed in the construction
	// of a tree
	//
	public String[] getDependencies()
	{
		return depends;
	}

	/**
	 * Joins the names with | and no trailing separator, e.g. {"a","b","c"} gives a|b|c and an
	 * empty list gives an empty string; the view attribute is written only when a view is set.
	 */
	public String getWritable()
	{
		String dependencies = new String();
		for (int i=0; i<depends.length; i++)
		{
			if ( i < depends.length - 1 )
			{
				dependencies = dependencies + depends[ i ] + "|";
			}
			else
			{
				dependencies = dependencies + depends[ i ];
			}
		}

		String returnable = new String();
		if ( getView() != null )
		{
		        returnable = "entitylist(" +
			           "name=\"" + getName() + "\"," +
			           "view=\"" + getView() + "\"," +
			           "list=\"" + dependencies + "\"," +
			           "metriclabel=\"" + _metricLabel + "\"," +
			           "metricshow=\"" + _metricShow + "\"," +
			           "metricof=\"" + _metricOf + "\")";
		}
		else
		{
		        returnable = "entitylist(" +
			           "name=\"" + getName() + "\"," +
			           "list=\"" + dependencies + "\"," +
			           "metriclabel=\"" + _metricLabel + "\"," +
			           "metricshow=\"" + _metricShow + "\"," +
			           "metricof=\"" + _metricOf + "\")";
		}
		return returnable;
	}

	public String getFilter()
	{
		generateFilter();
		return _filter;
	}

	public void stateChanged( EntityNodeChangeEvent event )
	{
		EntityNode entity = ( EntityNode ) event.getSource();

		int location = -1;
		String entityName = entity.getName();
		// Finds the slot of the changed entity by name; -1 means it is not a dependency or this
		// node is not resolved yet, and the event is dropped.
		location = getLocation( entityName );

		if ( Utility.debug() )
			Utility.debug( 20, "EntityDepend:" + name + " stateChanged: location : " + location );

		if ( location == -1 )
		{
			return;
		}

		// change the nodes
		nodes[ location ] = entity;

		if ( Utility.debug() )
			Utility.debug( 20, "EntityDepend:" + name + " stateChanged:generating new filter.." );

		// Rebuilt from all current nodes, not just the changed one, and replaces the cached value
		// that getFilter returns.
		_filter = updateFilter();

		if ( Utility.debug() )
		{
			Utility.debug( 20, "EntityDepend:" + name + " new filter is " + _filter );
			Utility.debug( 20, "EntityDepend:" + name + " stateChanged:generating waking up listners...." );
		}

		// Passes the change on so entities listening to this one can rebuild in turn.
		wakeUpListeners();
	}

	protected int getLocation( String dependsName )
	{
		if ( dependsName == null )
			return -1;

		if ( nodes != null )
		{
			int len = nodes.length;

			for ( int i = 0; i < len; i++ )
				if ( dependsName.equals( depends[ i ] ) )
					return i;

		}

		return -1;
	}

	public void stateChanged( ChangeEvent e )
	{
		// Only EntityNodeChangeEvent notifications are handled; the Swing ChangeEvent form always
		// throws.
		throw new UnsupportedOperationException();
	}

	// Builds the filter from the dependencies on first use.
	void generateFilter()
	{
		synchronized ( _filterLock )
		{
			// Only a null filter triggers a build, so an empty result from updateFilter is cached
			// as well and not rebuilt here.
			if ( _filter == null )
			{
				_filter = updateFilter();

				if ( Utility.debug() )
					Utility.debug( 20, "EntityDepend:" + name + " generateFilter: new filter for :" + name + " is: " + _filter );
			}
		}

	}

	// ORs together the non-empty filters of all dependencies.
	private String updateFilter()
	{
		if ( Utility.debug() )
			Utility.debug( 20, "EntityDepend:" + name + " updateFilter():...." );

		String tmp;
		int len = nodes.length;
		StringBuffer b = new StringBuffer();

		for ( int i = 0; i < len; i++ )
		{
			tmp = nodes[ i ].getFilter();

			// Null or empty filters add no clause, e.g. a=1, empty, b=2 gives " ( a=1 )  or  ( b=2
			// ) "; if every filter is empty the result is an empty string.
			if ( tmp != null && ! "".equals( tmp ) )
			{
				if ( Utility.debug() )
					Utility.debug( 20, "EntityDepend:" + name + " updateFilter(): node[ i ] is : " + nodes[ i ].getName() + " with filter: " + tmp );

				if ( b.length() > 0 )
					b.append( " or " );

				b.append( " ( " ).append( tmp ).append( " ) " );

			}
		}

		return b.toString();
	}


//
// This is where the resolving thread of execution will be coming from.
//
	public boolean resolve() throws EntityException
	{

		if ( Utility.debug() )
			Utility.debug( 4, "Checking resolution for: " + name );

		// A resolved node answers at once, so a dependency shared by several entities is walked
		// only once.
		if ( resolved )
			return resolved;

		if ( cref )
		{
			Utility.debug( 4, "Circular reference detected in " + name );

			throw new EntityException( "Circular reference detected in " + name, 1 );
		}

		// Marks this node as in progress before descending, so any path leading back to it throws
		// the circular-reference exception.
		cref = true;

		int len = depends.length;
		nodes = new EntityNode[ len ];

		// All names are looked up before any is resolved, so a missing entity fails before
		// recursion starts.
		for ( int t = 0; t < len; t++ )
		{
			EntityNode tmp = er.getEntityFromMap( depends[ t ] );
			if ( tmp == null )
			{
				Utility.debug( 4, "No dependency " + depends[ t ] + " exists for entity " + name );

				throw new EntityException( "No dependency " + ( depends[ t ] == null ? "" : depends[ t ] ) + " exists for entity " + name );
			}

			nodes[ t ] = tmp;
		}

		for ( int s = 0; s < len; s++ )
		{
			if ( ! nodes[ s ].resolve() )
			{
				Utility.debug( 4, "Unable to resolve " + depends[ s ] + " within entity " + name );

				throw new EntityException( "Unable to resolve " + ( depends[ s ] == null ? "" : depends[ s ] ) + " within entity " + name );
			}
		}

		// cref is cleared only after success; later calls then return early through resolved.
		resolved = true;
		cref = false;

		return resolved;
	}
}
