/*
 * Loads entity definitions into the given entities table and groups map, choosing between two
 * on-disk formats. If the old single entities file can be opened, the type 1 loader parses it and
 * the data is converted: the file is renamed to a backup, a base entity.group file is written with
 * the default view, and the default group is saved. Otherwise the type 2 loader parses the newer
 * layout. Once the rename succeeds, later loads take the type 2 path.
 */
package com.velvedex.wave.entity;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

class EntityLoader
{
	/**
	 * Static, so each constructed loader overwrites the paths seen by every instance.
	 */
	protected static String _oldFile = null;
	protected static String _baseGroupsFile = null;

	String defaultview = null;

	protected EntityFactory _factory = null;
	protected EntityLoaderType1 _type1Loader = new EntityLoaderType1();
	protected EntityLoaderType2 _type2Loader = new EntityLoaderType2();

	/**
	 * Constructor for EntityLoader.
	 */
	EntityLoader( EntityFactory factory )
	{
		_factory = factory;
		_oldFile = Utility.expandPath( "ee.entityfile", "%%/etc/webtop/entities/entities" );
		_baseGroupsFile = WebtopProps.getInstance().getFileProperty( "ee.entitydir" )
		                  + File.separator + "entity.group";
	}

	public void loadEntities( Hashtable entities, Map groups )
	throws IOException
	{
		if ( useOldFormat() )
		{
			try
			{
				addDefaultGroup( groups );
				// The default group is put into groups before parsing, and the parser receives
				// groups; it returns the default view that is used below.
				String defaultView = _type1Loader.parsefile( entities, _factory, _oldFile, groups );
				backupOldEntitiesFile();
				writeGroupFile( defaultView );

				EntityGroup group = ( ( EntityGroup ) groups.get( "<default>" ) );
				group.setDefaultView( defaultView );

				group.saveAll();
			}
			catch ( FileNotFoundException FNFE )
			{
				LogFile.println( "Entity conversion failed: " + FNFE.getMessage() );
				// Logged and rethrown so the caller still sees the failure.
				throw FNFE;
			}
		}
		else
		{
			_type2Loader.parsefiles( entities, _factory, _oldFile, groups );
		}
	}

	//
	// This is to cater for novice clients who doesnt know much
	// about groups. just stick any node created into the
	// default group
	protected void addDefaultGroup( Map groups )
	{
		EntityGroup group = _factory.getNewEntityGroup( "<default>", null );
		groups.put( "<default>", group );
	}

	// backup the old file as entities.old.bak
	protected void backupOldEntitiesFile() throws IOException
	{
		String backupName = _oldFile + ".old.bak";
		LogFile.println( "Backing up old entities file " + _oldFile );
		File f1 = new File( _oldFile );
		File f2 = new File( backupName );
		LogFile.println( "Moving " + _oldFile + " to " + backupName );
		f1.renameTo( f2 );
	}

	// lastly write the entity.group file
	protected void writeGroupFile( String defaultView ) throws IOException
	{
		if ( Utility.debug() )
			Utility.debug( 20, "EntityLoader:writeGroupFile: writing: " + _baseGroupsFile );

		// Overwrites any existing base group file with just the entityset line.
		FileWriter writer = new FileWriter( _baseGroupsFile );

		writer.write( "entityset(view=\"" + defaultView + "\")\n" );

		writer.close();
	}

	protected void writeNewFiles( Hashtable entities ) throws IOException
	{
		Enumeration ents = entities.elements();
		EntityNode node = null;
		while ( ents.hasMoreElements() )
		{
			node = ( EntityNode ) ents.nextElement();

			node.save();
		}
	}

	protected boolean useOldFormat() throws IOException
	{
		try
		{
			// Opening the file only tests that it exists and can be read; a FileNotFoundException
			// selects the newer format.
			FileReader file = new FileReader( _oldFile );
			file.close();

			if ( Utility.debug() )
				Utility.debug( 9, "EntityLoader: using old format" );
			return true;

		}
		catch ( FileNotFoundException FNFE )
		{
			return false;
		}
	}

}
