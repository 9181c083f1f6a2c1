/*
 * Holds one named entity group: the names of its sub-groups, its member entities keyed by name, an
 * optional default view and its path relative to the entity base directory. getWritable() produces
 * the group's text, which is the default view, one entitygroup line per sub-group, then the inline
 * text of members with store type 0. save() makes sure a named group's directory exists before
 * writing. saveAll() saves the group and then saves each member with store type 1 through its own
 * save(). addSubGroup() either records an existing group name or creates a new group one path
 * level deeper.
 */
package com.velvedex.wave.entity;

import com.velvedex.wave.utility.LogFile;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class EntityGroup extends EntityObject
{
	protected String _defaultView = null;
	protected Set _subGroups = null;
	/**
	 * A WeakHashMap, so an entry may vanish once nothing else strongly references its name string.
	 */
	protected Map _members = null;
	protected String _name = "<default>";
	protected String[] _relativePath = null;
	protected String _fileName = "entity";

	public EntityGroup( String groupName, String[] relativePath, EntityConfig config )
	{
		// Only this constructor stores relativePath in _relativePath; the other constructors leave
		// it null, which getSubGroupPath treats as the top level.
		this( groupName, config, relativePath );
		_relativePath = relativePath;
	}

	public String[] getMemberStringArray()
	{
		int size = 0;
		// Returns an empty array, never null, when there are no members.
		if ( _members == null || ( size = _members.size() ) == 0 )
			return new String[ 0 ];

		return ( String[] ) _members.keySet().toArray( new String[ size ] );
	}

	public boolean contains( String entityName )
	{
		if ( _members == null || !_members.containsKey( entityName ) )
			return false;

		return true;
	}

	public void save() throws IOException
	{
		// The default group lives in the base directory, so only named groups need their directory
		// created first.
		if ( ! "<default>".equals( _name ) )
			doDirPath( _name );
		super.save();
	}

	protected void doDirPath( String selectedGroup ) throws IOException
	{
		int depth = 0;
		String basePath = _configResource.getBasePath();
		String separator = File.separator;
		StringBuffer path = new StringBuffer( basePath );

		// With no group path there is nothing to create; otherwise the base path and each element
		// are joined with the platform separator, e.g. base /b and {"x","y"} give /b/x/y.
		if ( _groupPath == null || ( depth = _groupPath.length ) == 0 )
			return;

		for ( int i = 0; i < depth; i++ )
			path.append( separator ).append( _groupPath[ i ] );

		checkDir( path.toString() );
	}

	protected void checkDir( String path ) throws IOException
	{
		File test = new File( path );

		// An existing non-directory at the path is an error; a missing path is created together
		// with any missing parents.
		if ( test.exists() )
		{
			if ( !test.isDirectory() )
				throw new IOException( "Entity group path is not a directory." );

		}
		else if ( !test.mkdirs() )
		{
			throw new IOException( "Unable to create entity group path." );
		}
	}

	protected String getFileName()
	{
		return "entity";
	}

	public EntityGroup( String groupName, EntityConfig config, String[] relativePath )
	{
		super( config, relativePath );
		_subGroups = new HashSet();
		_members = new WeakHashMap();
		_name = groupName;
	}

	public EntityGroup( String groupName, EntityConfig config )
	{
		super( config, null );
		_subGroups = new HashSet();
		_members = new WeakHashMap();
		_name = groupName;
	}

	public void saveAll()
	{
		try
		{
			// A failure saving the group itself is only logged, and the members are still saved.
			save();
		}
		catch ( IOException IOEx )
		{
			LogFile.println( "Error saving file for entity group: " + _name + " - " + IOEx.getMessage() );
		}
		Iterator iterator = _members.keySet().iterator();
		EntityNode node = null;
		String nodeName = null;
		String writeAble = null;

		while ( iterator.hasNext() )
		{
			nodeName = ( String ) iterator.next();
			node = ( EntityNode ) _members.get( nodeName );
			// Store type 1 members are saved separately; store type 0 members are already part of
			// the group text through appendStoredEntities.
			if ( node.getStoreType() == 1 )
				try
				{
					node.save();
				}
				catch ( IOException IOEx )
				{
					LogFile.println( "Error saving entity: " +
					                 node.getName() +
					                 " - " + IOEx.getMessage() );
				}
		}
	}

	public String getWritable()
	{
		StringBuffer buffer = new StringBuffer();

		if ( _defaultView != null )
			buffer.append( "entityset(view=\"" ).append( _defaultView ).append( "\")\n" );

		if ( _subGroups != null )
		{
			int size = _subGroups.size();
			String[] subs = ( String[] ) _subGroups.toArray( new String[ size ] );
			for ( int i = 0; i < size; i++ )
			{
				buffer.append( "entitygroup(value=\"" ).append( subs[ i ] ).append( "\")\n" );
			}
		}

		appendStoredEntities( buffer );

		return buffer.toString();
	}

	private void appendStoredEntities( StringBuffer buffer )
	{
		Iterator iterator = _members.keySet().iterator();
		EntityNode node = null;
		String nodeName = null;
		String writeAble = null;
		while ( iterator.hasNext() )
		{
			nodeName = ( String ) iterator.next();
			node = ( EntityNode ) _members.get( nodeName );
			if ( node.getStoreType() == 0 )
			{
				writeAble = node.getWritable();
				buffer.append( writeAble ).append( "\n" );
			}
		}
	}

	protected String getFileExtension()
	{
		return ".group";
	}

	public String[] getRelativePath()
	{
		return _relativePath;
	}

	public String getName()
	{
		return _name;
	}

	public void setDefaultView( String viewName )
	{
		_defaultView = viewName;
	}

	public String getDefaultView()
	{
		return _defaultView;
	}

	public void addMember( String memberName, EntityNode node )
	{
		_members.put( memberName, node );
	}

	public EntityNode removeMember( String memberName )
	{
		return ( EntityNode ) _members.remove( memberName );
	}

	public void clear()
	{
		_members.clear();
	}

	public EntityGroup addSubGroup( String groupName, boolean create, boolean save )
	throws IOException
	{
		// A known group is only recorded as a sub-group and null is returned; with create false an
		// unknown name is neither recorded nor built, and a group object is returned only when one
		// is built here.
		if ( _configResource.hasGroup( groupName ) )
		{
			addSubGroup( groupName );
			return null;
		}
		if ( !create )
			return null;

		EntityGroup group = new EntityGroup( groupName, getSubGroupPath( groupName ), _configResource );

		addSubGroup( groupName );
		if ( save )
			group.saveAll();
		return group;
	}

	protected String[] getSubGroupPath( String groupName )
	{
		int size = 0;
		String[] subGroupPath = null;
		// A top-level parent yields a one-element path; otherwise the new name is appended, e.g.
		// {"a"} and "b" give {"a","b"}.
		if ( _relativePath == null || ( size = _relativePath.length ) == 0 )
		{
			subGroupPath = new String[ 1 ];
			subGroupPath[ 0 ] = groupName;
		}
		else
		{
			subGroupPath = new String[ size + 1 ];
			System.arraycopy( _relativePath, 0, subGroupPath, 0, size );
			subGroupPath[ size ] = groupName;
		}
		return subGroupPath;
	}

	public void addSubGroup( String groupName )
	{
		_subGroups.add( groupName );
	}

	public void removeSubGroup( String groupName )
	{
		_subGroups.remove( groupName );
	}

	public String[] getSubGroups()
	{
		// Unlike getMemberStringArray, an empty set gives null rather than an empty array.
		if ( _subGroups.isEmpty() )
			return null;

		String[] subs = new String[ _subGroups.size() ];
		return ( String[] ) _subGroups.toArray( subs );
	}
}
