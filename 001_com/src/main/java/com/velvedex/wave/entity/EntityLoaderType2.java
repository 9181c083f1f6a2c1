package com.velvedex.wave.entity;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.ParsedElement;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Used to load Entity groups from Webtop property files
 */
class EntityLoaderType2 implements EntityConstants {

  /**
   * Filename of the default groups file as reported by
   * <code>WebtopProps</code>.
   * @see com.velvedex.wave.utility.WebtopProps#getFileProperty( String s )
   */
  protected static final String _baseGroupsFile =
    WebtopProps.getInstance().getFileProperty( "ee.entityfile" );

  /**
   * Directory to use for the base of all entity files, as reported by the
   * webtopprops.
   * @see com.velvedex.wave.utility.WebtopProps#getFileProperty( String s )
   */
  protected static final String _baseEntitiesDir =
    WebtopProps.getInstance().getFileProperty( "ee.entitydir" );


  /**
   * Builds the whole group tree starting at the base entity directory. The root group is stored
   * under its own name once all subgroups are loaded.
   */
  void parsefiles( Hashtable entities,
                             EntityFactory factory,
                             String fileBase,
                             Map groups )
    throws FileNotFoundException, IOException {

    EntityGroup group = null;

    if ( Utility.debug() ) {
      Utility.debug( 20,
        "EntityLoaderType2:parsefiles: Loading base ents file" );
    }

    // Load the default entity groups file for this webtop.
    try {
      group = readDirectory( entities, factory, groups, null );
    }

    catch ( IOException IOEx ) {
      LogFile.println( "Unable to load base entities file." );
      // Only a failure at the root is rethrown. Failures in subgroups are logged inside
      // readDirectory.
      throw IOEx;
    }

    // Subgroups were already put into groups during recursion, so the root is added last.
    groups.put( group.getName(), group );
  }

  /**
   * Loads all groups and entity files starting in the base directory specified
   * <code>_baseEntitiesDir</code> then recursively downwards.
   *
   * @param entities      a map of entity nodes
   * @param factory       a refernce to the entity factory
   * @param groups        a map of entity groups
   * @param groupPath     The path of the entity group to read
   *
   * @return An EntityGroup
   *
   * @exception FileNotFoundException  If there are problems in the file path
   * @exception IOException            If problems occur while reading a file
   */
  EntityGroup readDirectory( Hashtable entities,
                             EntityFactory factory,
                             Map groups,
                             String[] groupPath )
    throws FileNotFoundException, IOException {

    EntityGroup group = null;
    EntityGroup subGroup = null;
    String groupName = "<default>";
    String[] subGroups = null;
    String[] subPath = null;
    int insertPoint = 0;
    int groupPathCount = 0;

    // A null or empty path stands for the base directory and the "<default>" root group. A
    // one-slot subPath makes each child's path just [child].
    if ( groupPath == null ||
         groupPath.length == 0) {

      group = factory.getNewEntityGroup( groupName, null );
      readGroupsFile( groupPath, group, factory, entities );

      subPath = new String[ 1 ];
    }
    else {
      // define the group for this path and attempt to read it.
      groupPathCount = groupPath.length;
      // Children are written into the slot after the parent path. For example, groupPath [a,b]
      // gives subPath [a,b,_], and each child goes in index 2.
      insertPoint = groupPathCount;

      // create an array for holding the next child path
      subPath = new String[ groupPathCount + 1 ];
      System.arraycopy( groupPath, 0, subPath, 0, groupPathCount );

      // A group takes its name from the last path element, so [a,b] is named "b".
      groupName = groupPath[ groupPathCount - 1 ];
      group = factory.getNewEntityGroup( groupName, groupPath );

      readGroupsFile( groupPath, group, factory, entities );
    }

    // Subgroups are read after readGroupsFile because entitygroup lines in entity.group are what
    // fill them.
    subGroups = group.getSubGroups();

    readEntities( groupPath, group, factory, entities );

    // Recurse down into subgroups
    if ( subGroups != null ) {
      int len = subGroups.length;
      for ( int i = 0; i < len; i++ ) {
        try {
          // Siblings reuse the same subPath slot. This works because the recursive call copies
          // subPath into its own array before it recurses further.
          subPath[ insertPoint ] = subGroups[ i ];
          subGroup = readDirectory( entities, factory, groups, subPath );
          groups.put( subGroup.getName(), subGroup );
        }
        catch ( Exception e ) {
          LogFile.println( "Failed to read group '" + subGroups[ i ] +
                           "'. Check the directory '" + _baseEntitiesDir +
                           subGroups[ i ] +
                           "' exists and contains a valid group definition file." );
          Utility.printStackTrace( e );
        }
      }
    }

    return group;
  }

  /**
   * Reads the group file in the directory for the specified path.
   *
   * @param path       The group path in which to look for the group file.
   * @param group      A reference to the group that will read the file.
   * @param factory    A reference to the entity factory.
   * @param entities   A reference to the complete list of entity nodes.
   *
   * @exception FileNotFoundException  Thrown if the specified directory path can't be found.
   * @exception IOException            Thrown if the group file can't be read.
   */
  void readGroupsFile( String[] path,
                       EntityGroup group,
                       EntityFactory factory,
                       Map entities )
    throws FileNotFoundException, IOException {

    String fileDir = getFullPath( path );
    // The group definition file is always named entity.group inside the group's directory.
    String fileName = getFullPath( path, "entity.group" );
    File f = new File( fileDir );

    // The directory itself must exist. Otherwise FileNotFoundException propagates to the caller,
    // which at the root aborts the load.
    if ( !f.isDirectory() ) {
      Utility.debug( 7, "Specified entity directory is not correct: " + fileDir );
      throw new FileNotFoundException( "Specified entity directory is not correct" );
    }

    if ( Utility.debug() ) {
      Utility.debug( 25,
        "EntityLoaderType2:readGroupsFile:" + fileName );
    }

    parseGroupFile( group,
                    fileName,
                    path,
                    factory,
                    entities );
  }

  /**
   * Attempts to read the entity files (files named with a .ent extension) if
   * they exist in the specified directory path.
   *
   * @param path       The group path in which to look for the entity files.
   * @param group      A reference to the group that will read the file.
   * @param factory    A reference to the entity factory.
   * @param entities   A reference to the complete list of entity nodes.
   *
   * @exception FileNotFoundException  Thrown if the specified directory path can't be found.
   * @exception IOException            Thrown if an entity file can't be read.
   */
  void readEntities( String[] path,
                     EntityGroup group,
                     EntityFactory factory,
                     Map entities )
    throws FileNotFoundException, IOException {

    String fileDir = getFullPath( path );
    File f = new File( fileDir );
    String[] dirFiles = null;

    if ( !f.isDirectory() ) {
      Utility.debug( 7, "Specified entity directory is not correct:" + fileDir );

      throw new FileNotFoundException( "Specified entity directory is not correct" );
    }

    dirFiles = f.list();

    // Only files ending in ".ent" are read. File.list gives no ordering guarantee, so the order of
    // entities across .ent files is not fixed.
    for( int n = 0; n < dirFiles.length; n++ ) {
      if ( dirFiles[ n ].endsWith( ".ent" ) ) {
        try {
          if ( Utility.debug() ) {
            Utility.debug( 25,
              "EntityLoaderType2readEntities: reading: " + dirFiles[ n ] );
          }

          // An unreadable .ent file is logged and skipped; the other files in the directory are
          // still read.
          parseEntityFile( group, factory, entities, path,
            fileDir+File.separator+dirFiles[ n ] );
        }
        catch ( FileNotFoundException fnfe ) {
          LogFile.println( "Error: Entity Loader( type 2 ): Unable to load file " +
                           fileDir + dirFiles[ n ] );
        }
        catch ( IOException ioe ) {
          LogFile.println( "Error: Entity Loader( type 2 ): Unable to load file " +
                           fileDir + dirFiles[ n ] );
        }
      }
    }
  }

  void parseEntityFile( EntityGroup group,
                                  EntityFactory factory,
                                  Map entities, 
                                  String[] path,
                                  String fileName )
    throws FileNotFoundException, IOException {

    String tmpString;
    String type;
    if ( Utility.debug() ){
      Utility.debug( 25,
        "EntityLoaderType2:parseEntityFile:Using PATH: " );
      if ( path != null ) {
        StringBuffer buffer = new StringBuffer();
        for ( int i = 0; i < path.length; i++ ) {
          buffer.append( path[ i ] ).append( "  " );
        }
      Utility.debug( 25, buffer.toString() );
      }
      else {
        Utility.debug( 25,
          "EntityLoaderType2:parseEntityFile: no path specified " );
      }
    }

    ParsedElement parsedElement;
    String fileData = Utility.readFile( fileName );

    if ( Utility.debug() ) {
      Utility.debug( 25,
        "EntityLoaderType2:parseEntityFile:Read: " + fileName +
        " with data: " + fileData );
    }

    StringTokenizer tokeniser = new StringTokenizer( fileData, "\n\r" );

    while ( tokeniser.hasMoreTokens() ) {
      tmpString = tokeniser.nextToken();

      if ( Utility.debug() ) {
        Utility.debug( 25,
          "EntityLoaderType2:parseGroupFile:" + tmpString );
      }

      if ( tmpString.length() == 0 ||
           tmpString.startsWith( "#" ) ) {
        continue;
      }

      // Lines that fail to parse or process are skipped.
      try {
        // Create a ParseElement for this line.
        parsedElement = new ParsedElement( tmpString );

        // Get the type of this ParsedElement
        type = parsedElement.getType();

        if ( type.equals( "entity" ) ) {
          // Entities from .ent files get store type 1, while those defined inline in entity.group
          // get 0.
          addEntityFromParsedElement( group, path,
            parsedElement, factory,
            1,
            entities );
        }
        else if ( type.equals( "entitylist" ) ) {
          addEntityListFromParsedElement( group,
            path,
            parsedElement,
            factory,
            1,
            entities );
        }
        else {
          if ( Utility.debug() ) {
            Utility.debug( 6, tmpString );
          }

          // Unknown lines do not count as the file's definition, so scanning continues past them
          // to the first entity or entitylist.
          continue;
        }
      }
      catch ( RuntimeException re ) {
        // A line that fails to parse also lets scanning continue instead of ending the file.
        continue;
      }

      // Only the first entity definition in the file is used.
      break;
    }
  }


  void parseGroupFile( EntityGroup group,
                             String fileName,
                             String[] path,
                             EntityFactory factory,
                             Map entities )
    throws FileNotFoundException, IOException {

    String tmpString;
    String type;
    ParsedElement parsedElement;
    if ( Utility.debug() )
    Utility.debug( 25,
      "EntityLoaderType2:parseGroupFile: reading group file: " + fileName );

    String groupData = Utility.readFile( fileName );

    StringTokenizer tokeniser = new StringTokenizer( groupData, "\n\r" );

    if ( Utility.debug() ) {
      Utility.debug( 25,
        "EntityLoaderType2:parseGroupFile:count tokens:" + tokeniser.countTokens() );
    }

    // Unlike .ent files, every line of a group file is processed, so it can hold many entities and
    // subgroup references.
    while ( tokeniser.hasMoreTokens() ) {
      tmpString = tokeniser.nextToken();

      if ( Utility.debug() ) {
        Utility.debug( 25,
          "EntityLoaderType2:parseGroupFile:" + tmpString );
      }

      if ( tmpString.length() == 0 ||
           tmpString.startsWith( "#" ) ) {
        continue;
      }

      // Lines that fail to parse or process are reported and skipped.
      try {
        // Create a ParseElement for this line.
        parsedElement = new ParsedElement( tmpString );

        // Get the type of this ParsedElement
        type = parsedElement.getType();

        if ( type.equals( "entityset" ) ) {
          // If several entityset lines appear, each call overwrites the previous default view, so
          // the last one wins.
          group.setDefaultView( parsedElement.getStringAttrib( "view", null ) );
        }
        else if ( type.equals( "entitygroup" ) ) {
          // An entitygroup line only records the subgroup name. Its directory is loaded later when
          // readDirectory recurses.
          addEntitySubGroup( group, parsedElement.getStringAttrib( "value", null ) );
        }
        else if ( type.equals( "entity" ) ) {
          addEntityFromParsedElement( group, path,
            parsedElement, factory,
            0,
            entities );
        }
        else if ( type.equals( "entitylist" ) ) {
                 addEntityListFromParsedElement( group, path,
            parsedElement, factory,
            0,
            entities );
        }
        else {
          if ( Utility.debug() ){
            Utility.debug( 6, tmpString );
          }
        }
      }
      catch ( RuntimeException re ) {
        // Bad group-file lines are reported with a stack trace, unlike lines in .ent files, which
        // are skipped silently.
        Utility.printStackTrace( re );
      }
    }
  }

  /**
   * An entitygroup line without a value attribute adds nothing.
   */
  protected void addEntitySubGroup( EntityGroup group, String groupName ) {
    if ( groupName == null ) {
      return;
    }

    group.addSubGroup( groupName );
  }

  private void addEntityFromParsedElement( EntityGroup group,
                                           String[] path,
                                           ParsedElement parsedElement,
                                           EntityFactory factory,
                                           int storeType,
                                           Map entities ) {

    String name = parsedElement.getStringAttrib( "name", null );

    // A missing or empty name rejects the entity before the factory sees it.
    if ( name == null ||
         name.length() == 0 ) {
      LogFile.println( "Name unavailable for entity, discarding entity." );

      return;
    }

    String view = parsedElement.getStringAttrib( "view", null );
    String filter = parsedElement.getStringAttrib( "filter", null );
    parsedElement.getStringAttrib( "list", null );
    String metricLabel = parsedElement.getStringAttrib( "metriclabel", "Metric" );
    String metricShow = parsedElement.getStringAttrib( "metricshow", "Average" );
    String metricOf = parsedElement.getStringAttrib( "metricof", "Severity" );

    try {
      // Passing the path and group name lets the factory place the entity within the group
      // hierarchy.
      factory.addEntity( path, name, filter, view, metricLabel, metricShow,
        metricOf, group.getName(), false, storeType, false );
        
      // The node is read back from entities after addEntity, on the expectation that the factory
      // has registered it there.
      group.addMember( name, ( EntityNode ) entities.get( name ) );
    }
    catch ( CantModifyEntityException cmee ) {
      Utility.printStackTrace( cmee );
    }
    catch ( EntityException EntEX ) {
      // The entity is not added; the failure is ignored.
    }
  }

  private void addEntityListFromParsedElement( EntityGroup group,
                                               String[] path,
                                               ParsedElement parsedElement,
                                               EntityFactory factory,
                                               int storeType,
                                               Map entities ) {
    String name = parsedElement.getStringAttrib( "name", null );

    if ( name == null ||
         name.length() == 0 ) {
      LogFile.println( "Name unavailable for entity" );
    }

    String view = parsedElement.getStringAttrib( "view", null );
    String list = parsedElement.getStringAttrib( "list", null );

    if ( list == null || list.length() == 0 ) {
      LogFile.println( "List unavailable for entity " + name );
    }

    String metricLabel = parsedElement.getStringAttrib( "metriclabel", "Metric" );
    String metricShow = parsedElement.getStringAttrib( "metricshow", "Average" );
    String metricOf = parsedElement.getStringAttrib( "metricof", "Severity" );

    try {
      // The list attribute is "|"-separated, for example "x|y" becomes two entries.
      factory.addEntity( path, name, Utility.listToStrings( list, "|" ), view,
        metricLabel, metricShow, metricOf, group.getName(), false, storeType, false );


      group.addMember( name, ( EntityNode ) entities.get( name ) );
    }
    catch ( EntityException EntEx ) {
      // The entity is not added; the failure is ignored.
    }
    catch ( CantModifyEntityException cmee ) {
      Utility.printStackTrace( cmee );
    }
  }

  /**
   * Gets the full path for a given set of path elements and filename combined
   * with the class constant for the base directory.
   *
   * @param path     An array of path elements for the the specified file.
   * @param fileName The filename for the file.
   *
   * @return The full path of the file.
   */
  protected String getFullPath( String[] path, String fileName ) {
    // For example, base "/ents", path [a,b] and file "entity.group" give "/ents/a/b/entity.group",
    // with File.separator between the parts.
    StringBuffer fullPath = new StringBuffer();
    fullPath.append( _baseEntitiesDir );

    // A null or empty path yields the base directory plus the file name.
    if ( path == null ||
         path.length == 0 ) {
      if ( Utility.debug() ) {
        Utility.debug( 25,
          "EntityLoaderType2:getFullPath no path specified"
          );
      }
    }
    else {
      int numIterations = path.length;
      for ( int i = 0; i < numIterations; i++ ) {
        fullPath.append( File.separator ).append( path[ i ] );
      }
    }

    if ( Utility.debug() ){
      Utility.debug( 25,
        "EntityLoaderType2:getFullPath base: " + fullPath.toString() );
    }

    fullPath.append( File.separator ).append( fileName );

    return fullPath.toString();
  }

  /**
   * Gets the full path for a given set of path elements combined
   * with the class constant for the base directory.
   *
   * @param path     An array of path elements for the the specified directory.
   *
   * @return The full path of the directory.
   */
  protected String getFullPath( String[] path ) {
    // The same as the two-argument form without the trailing file name. For example, [a] gives
    // "/ents/a".
    StringBuffer fullPath = new StringBuffer();
    fullPath.append( _baseEntitiesDir );

    if ( path == null ||
         path.length == 0 ) {
      if ( Utility.debug() ) {
        Utility.debug( 25,
          "EntityLoaderType2:getFullPath no path specifed"
          );
      }
    }
    else {
      int numIterations = path.length;
      for ( int i = 0; i < numIterations; i++ ) {
        fullPath.append( File.separator ).append( path[ i ] );
      }
    }

    if ( Utility.debug() ) {
      Utility.debug( 20,
        "EntityLoaderType2:getFullPath base: " + fullPath.toString() );
    }

    return fullPath.toString();
  }

  // end class EntityLoaderType2
}
