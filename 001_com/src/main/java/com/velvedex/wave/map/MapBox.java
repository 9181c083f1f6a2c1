/*
 * Keeps a single in-memory table from map name to parsed map page and serves it to callers that
 * create, edit, delete or look up maps. The first getInstance call builds the table: the
 * constructor reads system properties that control dynamic map fetching, registers the object as
 * the "map" handler of the XML-RPC server, loads every ".map" file from the configured directory
 * and starts a cleaner thread, then initialise registers it as a listener on every data source.
 * The batch methods take a Vector of serialized entries, parse each into a Nova, apply it to the
 * matching page, save the page, and build one error text for the whole batch. Names that start
 * with the dynamic prefix and are not in the table are fetched over HTTP and cached under their
 * upper-cased name. Config and connection events reset the modification time of every map on a
 * separate thread.
 */
package com.velvedex.wave.map;

import com.ibm.tivoli.ncw.portlet.PortletData;
import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncoweb.nova.WAVEDataStorer;
import com.velvedex.ncw.datasource.NCWConnectionEvent;
import com.velvedex.ncw.datasource.NCWConnectionEventDispatcher;
import com.velvedex.ncw.datasource.NCWConnectionListener;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWConfigChangeEvent;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfigListener;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.ncw.perfmetrics.ClockCard;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The table is the store itself: keys are map names and values are ParsedMapPage objects. The code
 * here only ever stores ParsedMapPage values, and the readers cast every value to that type.
 * Dynamic maps share the table with stored maps and are told apart by their dynamic flag.
 */
public class MapBox extends Hashtable implements NCWDataSourceConfigListener, NCWConnectionListener {

    /**
     * Java runs the field initializers (aclmanager, resbox, _dataSourceFactory) before this body.
     * The static settings and the translator factory are assigned before init() because init logs
     * those settings and uses the sleep time to start the cleaner thread.
     */
    private MapBox() {
        MAP_GENERATE_PROTOCOL   = System.getProperty("mapgen.protocol"         ,"http");
        MAP_GENERATE_HOST       = System.getProperty("mapgen.host"             ,"localhost");
        // Integer.getInteger falls back to 5404 both when the property is absent and when its
        // value is not a valid integer.
        MAP_GENERATE_PORT       = Integer.getInteger("mapgen.port"             ,5404).intValue();
        MAP_GENERATE_PATH       = System.getProperty("mapgen.path"             ,"/servlet/com.velvedex.response.servlet.HTTPActionTreeServlet?PRTL_action=Webtop_GenerateDynamicMap&MapName=");
        DYNAMIC_MAP_PREFIX      = System.getProperty("mapgen.prefix"           ,"DYNAMIC_");
        // The value is in seconds and is converted to milliseconds in init, so the default of 3600
        // becomes 3,600,000 ms, one hour.
        DYNAMIC_MAP_CLEANER_SLEEP_TIME = Integer.getInteger("mapgen.sleeptime" ,3600).intValue();

        _translatorFactory = NCWTranslatorFactory.getInstance();

        // init() loads the maps and starts the cleaner thread. Listener registration is left to
        // initialise(), which getInstance calls after the constructor has returned and instance
        // has been assigned.
        init();
    }

    /**
     * Holds the single instance. It is created lazily by getInstance.
     */
    private static MapBox instance = null;
    /**
     * The first call constructs the object, which loads all maps. Every call then checks the
     * initialised flag. If initialise throws, for example on a failed cast, the stack trace is
     * printed and the uninitialised instance is still returned, so the next call tries again.
     */
    public static MapBox getInstance() {
        if (instance == null) {
            instance = new MapBox();
        }

        if (!instance.isInitialised()) {
            try {
                instance.initialise();
            } catch (Exception e) {
                Utility.printStackTrace(e);
            }
        }

        return instance;
    }

    protected boolean _initialised = false;

    /**
     * Works on the static instance rather than this and returns at once if it is still null. The
     * flag is set only after every data source has been handled, so an exception part-way through
     * leaves it false and getInstance will retry.
     */
    protected void initialise() {
        if (instance == null) {
            return;
        }

        // Each data source is cast to NCWConnectionEventDispatcher, and its config to NCWOSConfig,
        // so that this object receives connectionEvent and configChanged calls. A source that is
        // not of those types throws ClassCastException out to getInstance.
        Map   dataSources       = instance._dataSourceFactory.getDataSources();
        Collection dsVals       = dataSources.values();
        Iterator    i           = dsVals.iterator();
        NCWDataSource ds        = null;

        while (i.hasNext()) {
            ds = (NCWDataSource) i.next();
            ((NCWConnectionEventDispatcher) ds).addConnectionListener(instance);
            ((NCWOSConfig)ds.getDataSourceConfig()).addListener(instance);
        }
        setInitialised(true);
    }

    protected void setInitialised(boolean initialised) {
        _initialised = initialised;
    }

    protected boolean isInitialised() {
        return _initialised;
    }


    /**
     * Used only by accessible() to check whether a user belongs to a map's ACL group.
     */
    ACLManager aclmanager = ACLManager.getInstance();

    public static final String _errorBadName = "A Map name can only contain alpha-numeric, '_' and '.' characters.";

    /**
     * Property names read from a map entry's Nova. createOrReplaceMapVisual reads the name through
     * MAP_NAME, while the other batch methods use the same literal strings directly.
     */
    public static final String MAP_NAME     = "name";
    public static final String BG_IMAGE     = "bgImage";
    public static final String BG_COLOR     = "bgColor";
    public static final String ACL_NAME     = "acl";

    private ResourceBox resbox = ResourceBox.getInstance();
    private NCWDataSourceFactory _dataSourceFactory = NCWDataSourceFactory.getInstance();

    /**
     * These statics are filled in by the private constructor from the mapgen.* system properties.
     * getParsedMapPage combines protocol, host, port and path into the base URL for dynamic maps.
     */
    protected static String MAP_GENERATE_PROTOCOL   ;
    protected static String MAP_GENERATE_HOST       ;
    protected static int    MAP_GENERATE_PORT       ;
    protected static String MAP_GENERATE_PATH       ;
    protected static String DYNAMIC_MAP_PREFIX      ;
    protected static int    DYNAMIC_MAP_CLEANER_SLEEP_TIME;

    /**
     * Supplies the "maps" translators that modifyMap uses to localise its error messages.
     */
    protected NCWTranslatorFactory _translatorFactory;

    /**
     * Called once from the constructor. It registers the handler, loads the map files, logs the
     * dynamic-map settings at debug level 9 and starts the cleaner thread.
     */
    public void init() {

        AutoAdminXMLRPCServer _xmlrpc = AutoAdminXMLRPCServer.getInstance();

        _xmlrpc.addHandler("map", this);

        // Each file path is built as mapsdir + file name with no separator added, so the
        // maps.directory value must end in a path separator.
        String mapsdir = WebtopProps.getInstance().getFileProperty("maps.directory");
	String[] files;
        File f = new File(mapsdir);

        // When the directory is missing, the method returns here. No maps are loaded and the
        // cleaner thread is not started.
        if (!f.isDirectory()) {
            LogFile.println("No Map Directory");
            return;
        }

        files = f.list ();
        // The ClockCard records how long the loading loop takes, between startJob and endJob.
        ClockCard mapCard = new ClockCard ("maploading");
        mapCard.startJob("Starting Loading Maps");

        for (int n = 0; n < files.length; n++)
        {
            // Only names ending in ".map" are loaded. For example "net.map" is read, while
            // "net.map.bak" and "net.txt" are skipped.
            if (!files [n].endsWith (".bak") && ( files [n].endsWith (".map") ) )
            {
                try
                {
                    // A file that cannot be parsed is logged, and the loop goes on to the next
                    // file. One bad file does not stop the others from loading.
                    addMap(mapsdir + files[n]);
                }
                catch (FileNotFoundException fnfe)
                {
                    LogFile.println("Error: MapBox: Unable to find file " + mapsdir + files[n]);
                    continue;
                }
                catch (IOException ioe)
                {
                    LogFile.println("Error: MapBox: " + files[n] + " caused IOException when read");
                    continue;
                }
            }

        }
        mapCard.endJob("Starting Loading Maps");
        mapCard.closeCard();

        Utility.debug(9, "MAP_GENERATE_PROTOCOL="+MAP_GENERATE_PROTOCOL);
        Utility.debug(9, "MAP_GENERATE_HOST="+MAP_GENERATE_HOST);
        Utility.debug(9, "MAP_GENERATE_PORT="+MAP_GENERATE_PORT);
        Utility.debug(9, "MAP_GENERATE_PATH="+MAP_GENERATE_PATH);
        Utility.debug(9, "DYNAMIC_MAP_PREFIX="+DYNAMIC_MAP_PREFIX);
        Utility.debug(9, "DYNAMIC_MAP_CLEANER_SLEEP_TIME="+DYNAMIC_MAP_CLEANER_SLEEP_TIME);

        // The seconds are converted to milliseconds, e.g. 3600 * 1000 = 3,600,000, before the
        // value is handed to the cleaner thread as its period.
        long dynamicSleepTime = DYNAMIC_MAP_CLEANER_SLEEP_TIME * 1000;
        DynamicMapCleanerThread dMCT = new DynamicMapCleanerThread(dynamicSleepTime);
        dMCT.start();
    }

    /** Adds a Map to the Box
     *  The String filename should be a valid Name of a Map File
     *  @param filename A String with the file name for the Map
     */
    public String addMap(String filename) throws FileNotFoundException, IOException {

        // Any exception from reading or parsing the file is logged as a bad map file, and the
        // method returns an empty string instead of throwing. On success it returns the map's name
        // as read from the file.
        try {
            File filehandle = new File(filename);
            ParsedMapPage m = new ParsedMapPage(filehandle);
            if (m == null) return null;
            return addMap(m);
        }
        catch(Exception e) {
            LogFile.println("Bad map file: "+filename);
        }
        return "";
    }

    /**
     * Registers the page under its own name both in the portlet data "Maps" list and in this
     * table. A page with the same name replaces the earlier table entry.
     */
    public String addMap(ParsedMapPage mp) {
        PortletData pt   = PortletData.getPortletObject();
    	
        String name = mp.getName();
    	
        pt.add("Maps",name);
        put(name, mp);
    	
        return name;
    }

    /**
     * Returns the full page text, including its header line. Because the lookup goes through
     * getParsedMapPage, a name with the dynamic prefix may trigger an HTTP fetch.
     */
    public String getMapText(String name)
    throws NoSuchMapException{
        ParsedMapPage p = getParsedMapPage(name);
        return p.getMapPage();
    }


    /**
     * Returns the page text without its first line when the text begins with "map". For example
     * "map name=x\nvisual a" gives "visual a". Text with no newline, or text not starting with
     * "map", is returned unchanged.
     */
    public String getMapData(String name)
    throws NoSuchMapException {
        ParsedMapPage p = getParsedMapPage(name);
        String data = p.getMapPage();
        String outdata = new String();
    	
        // Strip off header
        if (data.startsWith("map")) {
            int cr = data.indexOf("\n");
            // cr cannot be 0 here because index 0 holds 'm', so only a missing newline (cr == -1)
            // takes the else branch.
            if (cr > 0) {
                outdata = data.substring(cr + 1);
            } else {
                outdata = data;
            }
        } else
        {
            outdata = data;
        }
    	
        return outdata;
    }

    /**
     * A map counts as public only when its ACL is exactly "*". A name that cannot be resolved
     * gives false.
     */
    public boolean publicmap(String mapname) {
        try {
            ParsedMapPage p = getParsedMapPage(mapname);
            String acl = p.getACL();
            return acl.equals("*");
        }
        catch (NoSuchMapException nsme) {
            return false;
        }
    }

    /**
     * The Vector argument is not read. The text is a title line, the line from
     * Utility.appendStars, then one sorted map name per line.
     */
    public String getList(Vector ignor) {
        String[] s  = this.getMaps();
        String title = "\nMaps hosted on the server\n";
        StringBuffer   message = new StringBuffer(title);
        message.append(Utility.appendStars());
        for (int j = 0; j < s.length; j ++) {
            message.append ("\n" + s [j]);
        }
        return message.toString ();
    }
	
    // Get a string array containing the names of all non-transient maps
    public String[] getMaps() {
        // Transient maps are left out. Every other key is collected and the names are returned
        // sorted by Utility.sortStringArray.
        String mapName;
        ParsedMapPage mp;
        Enumeration e = keys();
        Vector maps = new Vector();
        while (e.hasMoreElements()) {
            mapName = (String) e.nextElement();
            mp = (ParsedMapPage)get(mapName);
            if (!mp.isTransient()) {
                maps.add(mapName);
            }
        }
        String[] aMaps = new String[maps.size()];

        aMaps = (String[]) maps.toArray(aMaps);
        return Utility.sortStringArray(aMaps);
    	
    }
	
    /**
     * Unlike getMapsUsingEntity, transient maps are included here. The result is a sorted array,
     * or null rather than an empty array when no map uses the ACL. For example, if two maps use
     * ACL "ops", both names are returned.
     */
    public String[] getMapsUsingACL(String aclname)
    {
    	
        Enumeration e = elements();
        ParsedMapPage mp;
        Vector tmp = new Vector(10,10);
    	
        while (e.hasMoreElements()) {
            mp = (ParsedMapPage) e.nextElement();
            if (aclname.equals(mp.getACL())) {
                tmp.addElement(mp.getName());
            }
        }
    	
        // The Vector is copied into an array by hand so that it can be sorted.
        if (tmp.size() != 0)
        {
            String[] maps = new String[tmp.size()];
            Enumeration ee = tmp.elements();
            int n = 0;
            while (ee.hasMoreElements()) {
                maps[n] = (String)ee.nextElement();
                n++;
            }
            return Utility.sortStringArray(maps);
        }
        return null;
    }
	
	
    // Get a string array containing all the maps names that use a particular Entity
    public String[] getMapsUsingEntity(String entname) {
        // Only non-transient maps are checked, and each one decides for itself through checkEntity
        // whether it uses the entity. The result is null when there are no matches.
        Enumeration e = elements();
        ParsedMapPage mp;
        Vector tmp = new Vector(10, 10);
    	
        while (e.hasMoreElements()) {
            mp = (ParsedMapPage) e.nextElement();
            if (!mp.isTransient()) {
                if (mp.checkEntity(entname)) {
                    tmp.addElement(mp.getName());
                }
            }
        }
    	
        if (tmp.size() != 0)
        {
            String[] maps = new String[tmp.size()];
            Enumeration ee = tmp.elements();
            int n = 0;
            while (ee.hasMoreElements()) {
                maps[n] = (String)ee.nextElement();
                n++;
            }
            return Utility.sortStringArray(maps);
        }
        return null;
    }

	
    /**
     * This getter and the next four read the table directly, so they never fetch dynamic maps. A
     * name that is not a key leaves mp null, so callers check containsKey first, as
     * createOrReplaceMap does.
     */
    public String getMapACL(String name) {
        ParsedMapPage mp = (ParsedMapPage)get(name);
    	
        return mp.getACL();
    }

    public int getMapHeight(String name) {
        ParsedMapPage mp = (ParsedMapPage)get(name);
    	
        return mp.getHeight();
    }
	
    public String getMapBackdropImage(String name) {
        ParsedMapPage mp = (ParsedMapPage)get(name);
    	
        return mp.getBackdropImage();
    }

    public String getMapBackdropColor(String name) {
        ParsedMapPage mp = (ParsedMapPage)get(name);
    	
        return mp.getBackdropColor();
    }
	
	
    public int getMapWidth(String name) {
        ParsedMapPage mp = (ParsedMapPage)get(name);
    	
        return mp.getWidth();
    }
    
    /**
     * Each entry names a map and carries its visuals as children. Each visual is added, or
     * replaces the existing one, and the page is saved after every visual. Problems with one
     * visual are recorded and the next visual is processed. It returns an empty string on full
     * success, or "Error" followed by one line per problem.
     */
    public String createOrReplaceMapVisual(Vector mapdata) {
        String mapName = null;
        ParsedMapPage mp = null;
        StringBuffer sb = new StringBuffer();
		
        WAVEDataParser _wdp = new WAVEDataParser();
        WAVEDataStorer  waveStorer = new WAVEDataStorer();
		
        try {
			
            for (int m = 0; m < mapdata.size(); m++) {
				
                // A parse failure or a failed cast is not caught inside the loop. It reaches the
                // outer handler and ends the whole batch.
                Nova nova = (Nova)_wdp.parseString((String)mapdata.get(m));
				
                mapName = (String)nova.getProperty(MapBox.MAP_NAME);
				
                // An unknown map name skips all of that entry's visuals but not the later entries.
                mp = (ParsedMapPage)get(mapName);
                if ( mp == null) {
                    sb.append("\nCannot createOrReplace visual to map " + mapName
                        + " - map does not exist");
                    continue;
                }

                Enumeration children = nova.getNova();
                while (children.hasMoreElements()) {
                    Nova  visualNova = (Nova)children.nextElement();
                    try {
                        // getProperty throws NoSuchItemException when the visual has no
                        // datasource; the catch below then assigns the default data source's name.
                        // A named data source must exist, otherwise only this visual is skipped.
                        String dataSourceName = (String)visualNova.getProperty("datasource");
                        if (_dataSourceFactory.dataSourceExists(dataSourceName)) {
                            visualNova.setProperty("datasource", dataSourceName);
                        } else {
                            sb.append("\nCannot createOrReplace visual " +
                                (String)visualNova.getProperty("name")
                                + " to map " + mapName + " - Object Server " + dataSourceName + " does not exist");
                            continue;
                        }
                    } catch (NoSuchItemException e) {
                        NCWDataSource defaultDataSource = _dataSourceFactory.getDefaultDataSource();
                        visualNova.setProperty("datasource", defaultDataSource.getName());
                    }
                    String oldVisualData = null;
                    try {
                        // The first attempt is a plain add. A MapDataException is taken to mean
                        // the visual may already exist, and the catch block switches to a replace.
                        mp.addMapVisual(waveStorer.storeString(visualNova));
                    }catch (MapDataException me){
                        // if this visual already exists and the exception is not raised because of the visual data being invalid
                        // store the old data first so later on can re-add this visual, then replace it
                        String err = me.getMessage();
                        // The message text decides the case. Any MapDataException whose message
                        // contains "invalid" is treated as bad visual data and the visual is
                        // skipped. Every other MapDataException leads to replacement.
                        if ( err.indexOf("invalid") != -1){
                            // the error cannot be recovered 
                            sb.append("\nCannot createOrReplace visual " +
                                (String)visualNova.getProperty("name")
                                + " to " + mapName + " - " + me.getMessage());
                            continue;
                        }
                        // The existing visual's data is saved before the replace, so that
                        // restoreOldMapVisual can re-add it if the save below fails. A
                        // MapDataException from these two calls is not caught here and ends the
                        // whole batch through the outer handler.
                        oldVisualData = mp.getOldMapVisual(waveStorer.storeString(visualNova));
                        mp.modifyMapVisual(waveStorer.storeString(visualNova));
                    }
                    
                    try {
                        // mp is the object already held in the table, so put stores the same entry
                        // again. The save comes first so that a failed save is reported for this
                        // visual only.
                        mp.saveMapPage();
                        put(mapName,mp);
                    }
                    catch (IOException me) {
                        sb.append("\nCannot createOrReplace visual " +
                            (String)visualNova.getProperty("name")
                            + " to " + mapName + " - " + me.getMessage());
                        // try re-add the old visual data
                        restoreOldMapVisual(mp,oldVisualData);
                        continue;
                    }
                }
            }
        }
        catch (Exception ne) {
            // mapName is whichever entry was being handled last, so the message names the map
            // where processing stopped.
            sb.append("\nCannot createOrReplace visual to " + mapName + " - " + ne.getMessage());
        }
        // The collected problems are logged with the "WAAPI: " prefix, and "Error" is put at the
        // front. Callers can tell success by an empty result.
        if (sb != null && sb.length() != 0) {
            LogFile.println("WAAPI: " + sb.toString());
            sb = sb.insert(0, "Error");
        }
        return sb.toString();
	}
    
    /**
     * Re-adds previously captured visual data to the page in memory. A MapDataException is
     * ignored, so a failed restore is not reported and nothing is saved here.
     */
    public void restoreOldMapVisual(ParsedMapPage mp, String visualData){
        try {
            mp.addMapVisual(visualData);
        } catch (MapDataException me){
            // do nothing...
        }
    }
    
    /**
     * Works like createOrReplaceMapVisual, except that an existing visual is not replaced: any
     * MapDataException from the add is reported, and that visual is skipped.
     */
    public String addMapVisual(Vector mapdata) {
        String mapName = null;
        ParsedMapPage mp = null;
        StringBuffer sb = new StringBuffer();
		
        WAVEDataParser _wdp = new WAVEDataParser();
        WAVEDataStorer  waveStorer = new WAVEDataStorer();
		
        try {
			
            for (int m = 0; m < mapdata.size(); m++) {
				
                Nova nova = (Nova)_wdp.parseString((String)mapdata.get(m));
				
                // The map is named by the literal "name" property, the same key as MAP_NAME.
                mapName = (String)nova.getProperty("name");
				
                mp = (ParsedMapPage)get(mapName);
                if ( mp == null) {
                    sb.append("\nCannot add visual to map " + mapName
                        + " - map does not exist");
                    continue;
                }

                Enumeration children = nova.getNova();
                while (children.hasMoreElements()) {
                    Nova  visualNova = (Nova)children.nextElement();
                    try {
                        String dataSourceName = (String)visualNova.getProperty("datasource");
                        if (_dataSourceFactory.dataSourceExists(dataSourceName)) {
                            visualNova.setProperty("datasource", dataSourceName);
                        } else {
                            sb.append("\nCannot add visual " +
                                (String)visualNova.getProperty("name")
                                + " to map " + mapName + " - Object Server " + dataSourceName + " does not exist");
                            continue;
                        }
                    } catch (NoSuchItemException e) {
                        NCWDataSource defaultDataSource = _dataSourceFactory.getDefaultDataSource();
                        visualNova.setProperty("datasource", defaultDataSource.getName());
                    }

                    // If addMapVisual succeeds but saveMapPage throws, the visual stays in the
                    // page held in the table, even though it was not written out.
                    try {
                        mp.addMapVisual(waveStorer.storeString(visualNova));
                        mp.saveMapPage();
                        put(mapName,mp);
                    } 
                    catch (MapDataException me) {
                        sb.append("\nCannot add visual " +
                            (String)visualNova.getProperty("name")
                            + " to " + mapName + " - " + me.getMessage());
                        continue;
                    }
                    catch (IOException me) {
                        sb.append("\nCannot add visual " +
                            (String)visualNova.getProperty("name")
                            + " to " + mapName + " - " + me.getMessage());
                        continue;
                    }
                }
            }
        }
        catch (Exception ne) {
            sb.append("\nCannot add visual to " + mapName + " - " + ne.getMessage());
        }
        if (sb != null && sb.length() != 0) {
            LogFile.println("WAAPI: " + sb.toString());
            sb = sb.insert(0, "Error");
        }
        return sb.toString();
	}
    
    
    /**
     * Each child Nova is serialized and passed to the page's deleteMapVisual. The page is saved
     * after each deletion. No data source check is done, because the serialized visual only
     * identifies what to remove.
     */
    public String deleteMapVisual(Vector mapdata) {
        String mapName = null;
        ParsedMapPage mp = null;
        StringBuffer sb = new StringBuffer();
		
        WAVEDataParser _wdp = new WAVEDataParser();
        WAVEDataStorer  waveStorer = new WAVEDataStorer();
		
        try {
			
            for (int m = 0; m < mapdata.size(); m++) {
				
                Nova nova = (Nova)_wdp.parseString((String)mapdata.get(m));
				
                mapName = (String)nova.getProperty("name");
				
                mp = (ParsedMapPage)get(mapName);
                if ( mp == null) {
                    sb.append("\nCannot delete visual from map " + mapName
                        + " - map does not exist");
                    continue;
                }

                Enumeration children = nova.getNova();
                while (children.hasMoreElements())
                {
                    Nova  visualNova = (Nova)children.nextElement();
                    
                    try {
                        mp.deleteMapVisual(waveStorer.storeString(visualNova));
                        mp.saveMapPage();
                        put(mapName,mp);
                    } 
                    catch (MapDataException me) {
                        sb.append("\nCannot delete visual " +
                            (String)visualNova.getProperty("name")
                            + " from " + mapName + " - " + me.getMessage());
                        continue;
                    }
                    catch (IOException me) {
                        sb.append("\nCannot delete visual " +
                            (String)visualNova.getProperty("name")
                            + " from " + mapName + " - " + me.getMessage());
                        continue;
                    }
                }
            }
        }
        catch (Exception ne) {
            sb.append("\nCannot delete visual from " + mapName + " - " + ne.getMessage());
        }
        if (sb != null && sb.length() != 0) {
            LogFile.println("WAAPI: " + sb.toString());
            sb = sb.insert(0,"Error");
        }
        return sb.toString();
	}
    
    
    /**
     * Replaces existing visuals, using the same data source rule as addMapVisual, except when the
     * datasource is absent.
     */
    public String modifyMapVisual(Vector mapdata) {
        String mapName = null;
        ParsedMapPage mp = null;
        StringBuffer sb = new StringBuffer();
		
        WAVEDataParser _wdp = new WAVEDataParser();
        WAVEDataStorer  waveStorer = new WAVEDataStorer();
		
        try {
			
            for (int m = 0; m < mapdata.size(); m++) {
				
                Nova nova = (Nova)_wdp.parseString((String)mapdata.get(m));
				
                mapName = (String)nova.getProperty("name");
				
                mp = (ParsedMapPage)get(mapName);
                if ( mp == null) {
                    sb.append("\nCannot modify visual of map " + mapName
                        + " - map does not exist");
                    continue;
                }

                Enumeration children = nova.getNova();
                while (children.hasMoreElements()) {
                    Nova  visualNova = (Nova)children.nextElement();
                    try {
                        String datasource = (String)visualNova.getProperty("datasource");
                        if (_dataSourceFactory.dataSourceExists(datasource)){
                            visualNova.setProperty("datasource",datasource);
                        }
                        else {
                            sb.append("\nCannot modify visual " +
                                (String)visualNova.getProperty("name")
                                + " of map " + mapName + " - Object Server " + datasource + " does not exist");
                            continue;
                        }
                    } catch (NoSuchItemException e){
                        // no datasource given - leave the visual's datasource unset
                    }
                    // Any MapDataException from modifyMapVisual, including one for a visual that
                    // does not exist, is reported for this visual, and the loop moves on.
                    try {
                        mp.modifyMapVisual(waveStorer.storeString(visualNova));
                        mp.saveMapPage();
                        put(mapName,mp);
                    } 
                    catch (MapDataException me) {
                        sb.append("\nCannot modify visual " +
                            (String)visualNova.getProperty("name")
                            + " of map " + mapName + " - " + me.getMessage());
                        continue;
                    }
                    catch (IOException me) {
                        sb.append("\nCannot modify visual " +
                            (String)visualNova.getProperty("name")
                            + " of map " + mapName + " - " + me.getMessage());
                        continue;
                    }
                }
            }
        }
        catch (Exception pe) {
            sb.append("\nCannot modify visual " + mapName + " - " + pe.getMessage());
        }
        if (sb != null && sb.length() != 0) {
            LogFile.println("WAAPI: " + sb.toString());
            sb = sb.insert(0,"Error");
        }
        return sb.toString();
	}
    
    
    
    /**
     * For each entry it validates the name and ACL and collects the visuals. It then deletes any
     * existing map of that name and creates the new one. If creation or filling fails after a
     * delete, it rebuilds the old map from a snapshot taken before the delete.
     */
    public String createOrReplaceMap(Vector mapdata) {
	
        String mapName = null;
        String bgImage = null;
        String bgColor = null;
        int width = 0;
        int height = 0;
        String acl = null;
	
        String oldBgImage = null;
        String oldBgColor = null;
        int oldWidth = 0;
        int oldHeight = 0;
        String oldAcl = null;
        String oldMapData = null;
	
	
        // Reset to true at the start of each entry and cleared only when an existing map is about
        // to be replaced. The catch blocks use it to decide whether a restore is needed.
        boolean creating;
	
        StringBuffer sb = new StringBuffer();
	
        WAVEDataParser _wdp = new WAVEDataParser();
        WAVEDataStorer  waveStorer = new WAVEDataStorer();
	
        try {
	    
            l1:
            for (int m = 0; m < mapdata.size(); m++) {
		
                creating = true;
                Nova nova = (Nova)_wdp.parseString((String)mapdata.get(m));
                //try to createOrReplace map
                try {
                    mapName = (String)nova.getProperty("name");
                    // A name or group that fails validation skips the entry before anything is
                    // changed.
                    if (!Utility.validateNameString(mapName)) {
                        sb.append("\nCannot createOrReplace map " + mapName + " - map name is invalid");
                        continue;
                    }
                    // Defaults are applied to missing properties: ACL "*" (public), no backdrop
                    // image, white background, and 250 x 250 in size.
                    acl = (String)nova.getProperty("acl", "*");
                    if (!Utility.validateACL(acl)) {
                        sb.append("\nCannot createOrReplace map " + mapName + " - Group " + acl + " does not exist");
                        continue;
                    }
                    bgImage = (String)nova.getProperty("bgImage", "");
                    bgColor  = (String)nova.getProperty("bgColor", "white");
                    // A non-numeric w or h throws NumberFormatException while creating is still
                    // true, so the catch only reports it and does not restore.
                    width  = Integer.parseInt((String)nova.getProperty("w", "250"));
                    height = Integer.parseInt((String)nova.getProperty("h", "250"));
			
                    // All visuals are serialized into one string before any map is touched.
                    // Because of this, an unknown data source can skip the whole map with continue
                    // l1 while the existing map is still intact.
                    Enumeration children = nova.getNova();
                    StringBuffer visualSb = new StringBuffer();
                    while (children.hasMoreElements()) {
                        Nova  visualNova = (Nova)children.nextElement();
                        try {
                            String datasource = (String)visualNova.getProperty("datasource");
                            if (_dataSourceFactory.dataSourceExists(datasource)){
                                visualNova.setProperty("datasource",datasource);
                            }
                            else {
                                // The whole map is skipped, not just this visual, because the map
                                // would be recreated without it.
                                sb.append("\nCannot createOrReplace map " + mapName
                                    + " - Object Server " + datasource + " does not exist");
                                // skip the whole map
                                continue l1;
                            }
                        } catch (NoSuchItemException e){
                            NCWDataSource ds = _dataSourceFactory.getDefaultDataSource();
                            visualNova.setProperty("datasource",ds.getName());
                        }
			
                        visualSb.append(waveStorer.storeString(visualNova));
                    }
		    
                    // The old attributes are snapshotted before deleteMap destroys the current
                    // page. getMapData captures the visuals without the header line, in the same
                    // form that modifyMap accepts.
                    if (containsKey(mapName)) {
                        creating = false;

                        oldBgImage = getMapBackdropImage(mapName);
                        oldBgColor = getMapBackdropColor(mapName);
                        oldWidth = getMapWidth(mapName);
                        oldHeight = getMapHeight(mapName);
                        oldAcl = getMapACL(mapName);
                        oldMapData = getMapData(mapName);

                        deleteMap(mapName);
                    }
                    // createMap takes width before height, while modifyMap below takes height
                    // before width. The argument order at each call matches its own signature.
                    createMap(mapName, bgImage, bgColor, width, height, acl);
                    resbox.setNewMapResources(mapName);
                    // modifyMap is called only when there is at least one visual. A map entry with
                    // no children stays as the empty page that createMap made.
                    if (visualSb.length() != 0) {
                        modifyMap(mapName, acl, bgImage, bgColor, height, width, visualSb.toString());
                    }
                }
                catch (MapDataException me) {
                    sb.append("\nCannot createOrReplace map " + mapName + " - " + me.getMessage());
                    // Restore applies only when a map was replaced. A failure while creating a new
                    // map leaves no rollback to do.
                    if (!creating) {
                        try {
                            restoreOldMap(mapName, oldBgImage, oldBgColor, oldWidth, oldHeight, oldAcl, oldMapData);
                        } catch (Exception e) {
                            sb.append("\nCannot createOrReplace map " + mapName + " - " + e.getMessage());
                        }
                    }
                }
                catch (NumberFormatException me) {
                    sb.append("\nCannot createOrReplace map " + mapName + " - wrong number format " + me.getMessage());
                    if (!creating) {
                        try {
                            restoreOldMap(mapName, oldBgImage, oldBgColor, oldWidth, oldHeight, oldAcl, oldMapData);
                        } catch (Exception e) {
                            sb.append("\nCannot createOrReplace map " + mapName + " - " + e.getMessage());
                        }
                    }
                }
                catch (IOException me) {
                    sb.append("\nCannot createOrReplace map " + mapName + " - " + me.getMessage());
                    if (!creating) {
                        try {
                            restoreOldMap(mapName, oldBgImage, oldBgColor, oldWidth, oldHeight, oldAcl, oldMapData);
                        } catch (Exception e) {
                            sb.append("\nCannot createOrReplace map " + mapName + " - " + e.getMessage());
                        }
                    }
                }
            }
        }
        catch (Exception ne) {
            // Reached by exceptions not caught above, for example a parse failure or a
            // MapExistsException. It ends the remaining entries of the batch.
            sb.append("\nCannot createOrReplace map " + mapName + " - " + ne.getMessage());
        }
        if (sb != null && sb.length() != 0) {
            LogFile.println("WAAPI: " + sb.toString());
            sb.insert(0,"Error");
        }
        return sb.toString();
    }

    /**
     * Rebuilds a map from snapshotted values in the same order as a normal create: delete it if
     * present, create it, set up its resources, then reapply the visual data if any was captured.
     * Any failure is rethrown as a plain Exception whose message starts with "Cannot restore old
     * map".
     */
    public void restoreOldMap(String mapName, String bgImage, String bgColor, int width, int  height, String acl, String mapData)
    throws Exception {
        try {
            if (containsKey(mapName)) {
                deleteMap(mapName);
            }
            createMap(mapName, bgImage, bgColor, width, height, acl);
            resbox.setNewMapResources(mapName);
            if (mapData != null) {
                modifyMap(mapName, acl, bgImage, bgColor, height, width, mapData);
            }

        } catch (Exception e) {
            throw new Exception ("Cannot restore old map " + mapName + ": " + e.getMessage());
        }
    }

    /**
     * Same flow as createOrReplaceMap, except that an existing map is never replaced. The
     * MapExistsException from createMap is reported for that entry. If modifyMap fails after
     * createMap succeeded, the new map remains without its visuals.
     */
    public String createMap(Vector mapdata) {
	
        String mapName = null;
        String bgImage = null;
        String bgColor = null;
        int width = 0;
        int height = 0;
        String acl = null;
		
        StringBuffer sb = new StringBuffer();
		
        WAVEDataParser _wdp = new WAVEDataParser();
        WAVEDataStorer  waveStorer = new WAVEDataStorer();
		
        try {
			
            l1:
            for (int m = 0; m < mapdata.size(); m++) {
				
                Nova nova = (Nova)_wdp.parseString((String)mapdata.get(m));
                try {
                    mapName = (String)nova.getProperty("name");
                    if (!Utility.validateNameString(mapName)) {
                        sb.append("\nCannot create map " + mapName + " - map name is invalid");
                        continue;
                    }
                    acl = (String)nova.getProperty("acl", "*");
                    if (!Utility.validateACL(acl)) {
                        sb.append("\nCannot create map " + mapName + " - Group " + acl + " does not exist");
                        continue;
                    }
                    bgImage = (String)nova.getProperty("bgImage", "");
                    bgColor  = (String)nova.getProperty("bgColor", "white");
                    // For example, w="abc" makes parseInt throw NumberFormatException. That entry
                    // is reported as "wrong number format" and the batch goes on.
                    width  = Integer.parseInt((String)nova.getProperty("w", "250"));
                    height = Integer.parseInt((String)nova.getProperty("h", "250"));

                    Enumeration children = nova.getNova();
                    StringBuffer visualSb = new StringBuffer();
                    while (children.hasMoreElements()) {
                        Nova  visualNova = (Nova)children.nextElement();
                        try {
                            String datasource = (String)visualNova.getProperty("datasource");
                            if (_dataSourceFactory.dataSourceExists(datasource)){
                                visualNova.setProperty("datasource",datasource);
                            }
                            else {
                                sb.append("\nCannot create map " + mapName + " - Object Server " + datasource
                                    + " does not exist");
                                // skip the whole map
                                continue l1;
                            }
                        } catch (NoSuchItemException e){
                            NCWDataSource ds = _dataSourceFactory.getDefaultDataSource();
                            visualNova.setProperty("datasource",ds.getName());
                        }
			
                        visualSb.append(waveStorer.storeString(visualNova));
                    }

                    // Creation happens only after every visual has passed the data source check,
                    // so a map skipped with continue l1 is never created.
                    createMap(mapName, bgImage, bgColor, width, height, acl);
                    resbox.setNewMapResources(mapName);
                    if (visualSb.length() != 0) {
                        modifyMap(mapName, acl, bgImage, bgColor, height, width, visualSb.toString());
                    }
                }
                catch (MapExistsException me) {
                    sb.append("\nCannot create map " + mapName + " - " + me.getMessage());
                }
                catch (MapDataException me) {
                    sb.append("\nCannot create map " + mapName + " - " + me.getMessage());
                }
                catch (NumberFormatException me) {
                    sb.append("\nCannot create map " + mapName + " - wrong number format " + me.getMessage());
                }
                catch (IOException me) {
                    sb.append("\nCannot create map " + mapName + " - " + me.getMessage());
                }
            }
        }
        catch (Exception ne) {
            sb.append("\nCannot create map " + mapName + " - " + ne.getMessage());
        }
        if (sb != null && sb.length() != 0) {
            LogFile.println("WAAPI: " + sb.toString());
            sb = sb.insert(0,"Error");
        }
        return sb.toString();
    }

	
    /**
     * Throws MapExistsException for a name already in the table, including dynamic maps cached
     * there. Otherwise it builds the page, calls createMapPage, and only then registers the map. A
     * failure in createMapPage leaves the table unchanged.
     */
    public ParsedMapPage createMap(String name, String bgImage, String bgColor, int width, int height, String acl)
    throws MapExistsException, IOException, MapDataException{
        LogFile.println("Create map " + name);
		
        if (containsKey(name)) {
            LogFile.println(name + " already exists");
            throw new MapExistsException(name + " already exists");
        }
		
        ParsedMapPage mp = new ParsedMapPage(name, bgImage, bgColor, width, height, acl);
		
        mp.createMapPage();
        this.addMap(mp);
        return mp;
    }
	
    /*
     * Tells whether the map name belongs to a user filter map.
     */
    public boolean isUserMap(String mapName) {
        // The check is case-sensitive. For example "__USER_FILTER_MAP_ops" matches, while
        // "__user_filter_map_ops" does not.
        if (mapName.startsWith("__USER_FILTER_MAP")) {
            return true;
        }
        return false;
    }
	
	
    /**
     * Parses a complete page text, saves it, and registers it in the portlet list and the table,
     * replacing any map of the same name. No name or ACL validation is done here. Any exception
     * gives false after its stack trace is printed.
     */
    public boolean saveMap(String page) {
        try {
            ParsedMapPage mp;
            Utility.debug(6, "MapBox.saveMap > " + page);
            mp = new ParsedMapPage(page);
            mp.saveMapPage();
            String name = mp.getName();
            PortletData pt   = PortletData.getPortletObject();
            pt.add("Maps",name);
            put(name, mp);
            return true;
        }
        catch (Exception e) {
            Utility.printStackTrace(e);
            return false;
        }
    }
	
    /**
     * Each property in the entry is optional. A missing property throws NoSuchItemException, which
     * is swallowed, so that attribute keeps its current value. The page is then rebuilt from its
     * attributes and saved.
     */
    public String modifyMap(Vector mapdata) {
        String mapName = null;
        String bgImage = null;
        String bgColor = null;
        int width = 0;
        int height = 0;
        String acl = null;
		
        StringBuffer sb = new StringBuffer();
		
        ParsedMapPage mp = null;
        WAVEDataParser _wdp = new WAVEDataParser();
        new WAVEDataStorer();
		
        try {
            for (int m = 0; m < mapdata.size(); m++) {
				
                Nova nova = (Nova)_wdp.parseString((String)mapdata.get(m));
                try {
                    mapName = (String)nova.getProperty("name");
                    // Only the exact key is looked up, so dynamic maps are not fetched here.
                    mp = (ParsedMapPage)get(mapName);
                    if ( mp == null) {
                        sb.append("\nCannot modify map " + mapName
                            + " - map does not exist");
                        continue;
                    }
                    try {
                        // The ACL is checked first. An unknown group skips the entry before any
                        // attribute of the page has been changed.
                        acl = (String)nova.getProperty("acl");
                        if (!Utility.validateACL(acl)) {
                            sb.append("\nCannot modify map " + mapName + " - Group " + acl + " does not exist");
                            continue;
                        }
                        mp.setACL(acl);
                    } catch (NoSuchItemException e){
                    }
                    try {
                        bgImage = (String)nova.getProperty("bgImage");
                        mp.setBackdropImage(bgImage);
                    } catch (NoSuchItemException e) {
                    }
                    try {
                        bgColor  = (String)nova.getProperty("bgColor");
                        mp.setBackdropColor(bgColor);
                    } catch (NoSuchItemException e) {
                    }
                    // The setters change the page held in the table. A bad h therefore throws
                    // after earlier setters have already changed that page in memory, and it is
                    // neither rebuilt nor saved.
                    try {
                        width  = Integer.parseInt((String)nova.getProperty("w"));
                        mp.setWidth(width);
                    } catch (NoSuchItemException e) {
                    }
                    try {
                        height = Integer.parseInt((String)nova.getProperty("h"));
                        mp.setHeight(height);
                    } catch (NoSuchItemException e) {
                    }
                    // The setters only change attributes, so rebuildPage is called before saving.
                    mp.rebuildPage();
                    mp.saveMapPage();
                    put(mapName,mp);
                }
                catch (NumberFormatException ne) {
                    sb.append("\nCannot modify map " + mapName + " - wrong number format " + ne.getMessage());
                }
                catch (IOException me) {
                    sb.append("\nCannot modify map " + mapName + " - " + me.getMessage());
                }
            }
        }
        catch(Exception ne) {
            sb.append("\nCannot modify map " + mapName + " - " + ne.getMessage());
        }
        if (sb != null && sb.length() != 0) {
            LogFile.println("WAAPI: " + sb.toString());
            sb = sb.insert(0,"Error");
        }
        return sb.toString();
	}
	

    /**
     * Uses a null locale, so the translator is fetched with a null locale.
     */
    public void modifyMap(String name, String acl, String bdi, String bdc, int height, int width, String page)
    throws MapDataException, IOException{
        modifyMap(name, acl, bdi, bdc, height, width, page, null);
    }


    /**
     * Builds a new page from the given attributes and visual data instead of editing the existing
     * one. Only the transient flag is copied from the old page. The table entry is replaced only
     * after setMapData and saveMapPage both succeed, so a failure leaves the original page in
     * place.
     */
    public void modifyMap(String name, String acl, String bdi, String bdc, int height, int width, String page, Locale locale)
    throws MapDataException, IOException {

        LogFile.println("Modify map " + name);
		
        if (containsKey(name)) {
            ParsedMapPage originalPage = (ParsedMapPage)get(name);
            boolean isTransient = originalPage.isTransient();
			
            int w = width;  
            int h = height;	
            try
            {
                // Height and width arrive in swapped order compared with this signature, and they
                // are passed to the constructor as width then height.
                ParsedMapPage mp = new ParsedMapPage(name, bdi, bdc, w, h ,acl);
                mp.setTransient(isTransient);
                mp.setMapData(page, locale); // may throw mapdata exception.
                mp.saveMapPage();
                put(name,mp);
            }
            catch (MapDataException e) {
                // The data error is logged untranslated and rethrown with a localised message. The
                // default pattern "problem with map data - {0}" is used when the translator has no
                // entry for the key.
                LogFile.println ("problem with map data - " + e.getMessage());
                NCWTranslator translator = _translatorFactory.getTranslator(locale, "maps");
                String message = translator.format("errormessage.incorrectmapdata",
                                           "problem with map data - {0}",
                                           new Object [] { e.getMessage() });
                throw new MapDataException (message);
            }
        }
        else {
            // A name that is not in the table is rejected with a localised "{0} does not exist"
            // message. For example "net" gives "net does not exist" under the default pattern.
            LogFile.println(name + " does not exist");
            NCWTranslator translator = _translatorFactory.getTranslator(locale, "maps");
            String message = translator.format("errormessage.mapdoesnotexist",
                                               "{0} does not exist",
                                               new Object [] { name });
            throw new MapDataException (message);
        }
    }


    /**
     * An unknown map name only adds one line to the result, and the loop goes on. An IOException
     * from deleting is not caught inside the loop, so it reaches the outer handler and ends the
     * batch.
     */
    public String deleteMap(Vector mapdata) {
        String mapName = null;
	
        StringBuffer sb = new StringBuffer();
	
        WAVEDataParser _wdp = new WAVEDataParser();
        new WAVEDataStorer();
	
        try {
	    
            for (int m = 0; m < mapdata.size(); m++) {
		
                Nova nova = (Nova)_wdp.parseString((String)mapdata.get(m));
                try {
                    mapName = (String)nova.getProperty("name");
                    this.deleteMap(mapName);
                }
                catch (MapDataException me) {
                    sb.append("\nCannot delete map " + mapName + " - " + me.getMessage());
                }
            }
	    
        }
        catch (Exception ne) {
            sb.append("\nCannot delete map " + mapName + " - " + ne.getMessage());
        }
        if (sb != null && sb.length() != 0){
            LogFile.println("WAAPI: " + sb.toString());
            sb = sb.insert(0,"Error");
        }
        return sb.toString();
    }

	
    /**
     * The page is destroyed first and then removed from the table. If destroy throws IOException,
     * the map stays registered. A missing resource entry is ignored, and an unknown name throws
     * MapDataException.
     */
    public void deleteMap(String name) throws IOException,  MapDataException {
        LogFile.println("Delete map " + name);
		
        // The match is exact, so a cached dynamic map must be named in upper case to be found
        // here.
        if (containsKey(name)) {
            // delete it
            ParsedMapPage mp = (ParsedMapPage)get(name);
            mp.destroy(name);
            remove(name);
			
            PortletData pt   = PortletData.getPortletObject();
            pt.remove("Maps",name);
            try {
                resbox.removeMap(name);
            } catch (NoSuchMapException nsme) {}
        }
        else {
            LogFile.println(name + " does not exist");
            throw new MapDataException(name + " does not exist");
        }
    }


    /**
     * ACL "*" grants access to every user, and any other ACL is checked through ACLManager. An
     * unknown name gives false. Because the lookup goes through getParsedMapPage, a
     * dynamic-prefixed name may be fetched over HTTP first.
     */
    public boolean accessible(String username, String mapname) {
        try {
            ParsedMapPage p = getParsedMapPage(mapname);
            String acl = p.getACL();
            if (acl.equals("*")) return true;
            return aclmanager.isValid(acl, username);
        }
        catch (NoSuchMapException nsme) {
            return false;
        }
    }

	
    /**
     * Checks only the table keys. No dynamic fetch is attempted, and cached dynamic maps match
     * only by their upper-case name.
     */
    public boolean validMapName(String mapname) {
        return containsKey(mapname);
    }
	
    public boolean 	mapContainsEntity(String map, String entity) {
        if (!validMapName(map)) return false;
		
        // This relies on getMapsUsingEntity, which skips transient maps, so a transient map always
        // gives false even when it uses the entity.
        String[] maps = getMapsUsingEntity(entity);
        if (maps == null) return false;
        for (int i = 0; i < maps.length; i++) {
            if (maps[i].equals(map)) return true;	
        }
        return false;
    }

    /**
       Get the map with the given name.
    */
    public ParsedMapPage getParsedMapPage(String mapName)
    throws NoSuchMapException {
        // Resolves the name against the configured map generation URL when a dynamic fetch is
        // needed.
        return getParsedMapPage(mapName, null);
    }

	
    /**
       Get the map, can be a dynamic map also if the mapname starts with the dynamic map prefix;
       a dynamic map is fetched from baseurl, or from the configured map generation url if baseurl is null.
    */
    public ParsedMapPage getParsedMapPage(String mapName, String baseurl)
    throws NoSuchMapException
    {
	
        // Lookups are tried in this order: the exact name, then the upper-cased name if it has the
        // dynamic prefix, then an HTTP fetch. Every failure is reported as NoSuchMapException.
        ParsedMapPage parsedmappage = null;
	
        if ((parsedmappage = (ParsedMapPage) get(mapName))!=null) {
            return parsedmappage;
        }
        // The upper-cased name is compared with the prefix as configured, so a prefix containing
        // lower-case letters never matches. With the default "DYNAMIC_", "dynamic_net" is treated
        // as dynamic.
        if (!mapName.toUpperCase().startsWith(DYNAMIC_MAP_PREFIX)) {
            throw new NoSuchMapException("No map called "+mapName);
        }
        if ((parsedmappage = (ParsedMapPage) get(mapName.toUpperCase()))!=null) {
            return parsedmappage;
        }
	
	
	
        String mapUrlBase = null;
        if (baseurl == null) {
            if (!MAP_GENERATE_PATH.startsWith("/")) {
                mapUrlBase = MAP_GENERATE_PROTOCOL+"://"+
                             MAP_GENERATE_HOST+":"+MAP_GENERATE_PORT+"/"+MAP_GENERATE_PATH;
            } else {
                mapUrlBase = MAP_GENERATE_PROTOCOL+"://"+
                             MAP_GENERATE_HOST+":"+MAP_GENERATE_PORT+MAP_GENERATE_PATH;
            }
        } else {
            // A caller-supplied base is used exactly as given, so it must already end where the
            // map name should follow.
            mapUrlBase = baseurl;
        }
        // The name is appended in its original case, for example "...MapName=dynamic_net", even
        // though it is cached upper-cased.
        String mapUrl = mapUrlBase+mapName;
	
        URL dynamicMapURL=null;
        String mapContentStr=null;
	
        try {
            dynamicMapURL = new URL(mapUrl);
        }
        catch (MalformedURLException e) {
            Utility.debug(3, "Invalid MapURL:"+e);
            throw new NoSuchMapException("Invalid URL:"+e);
        }
	
        try {
            URLConnection con = dynamicMapURL.openConnection();
            // The response is read line by line until readLine returns null. Each line is
            // re-terminated with "\n", so the text always ends with a newline, whatever line
            // endings the server used.
            StringBuffer stringbuffer = new StringBuffer(16384);
            DataInputStream datainputstream = new DataInputStream(con.getInputStream ());
            boolean flag = false;
            do {
                if(flag) break;
                String s1 = datainputstream.readLine();
                if(s1 == null) flag = true;
                else stringbuffer.append(s1).append("\n");
            }
            while(true);
            datainputstream.close();
            Utility.debug(8, "MapBox.getDynamicParsedMapPage() fetched map of size="+stringbuffer.length()+
                " from mapurl="+mapUrl);
            mapContentStr=stringbuffer.toString();
        }
        catch (IOException e) {
            Utility.debug(3, "Could not get map, please check the mapbase url: "+e);
            throw new NoSuchMapException("Could not get map, please check the mapbase url:"+e);
        }
	
        try {
            // Parsing failures of any kind are turned into NoSuchMapException, so callers cannot
            // tell a bad map from a missing one.
            parsedmappage = new ParsedMapPage(mapContentStr);
        }
        catch (Exception e) {
            Utility.debug(3, "Could not create map, mallformed mapdata:"+e);
            throw new NoSuchMapException("Could not create map, mallformed mapdata:"+e);
        }
	
        // The dynamic flag is what lets deleteDynamicMap and deleteAllDynamicMaps remove the page
        // later. Unlike addMap, the fetched map is not added to the portlet "Maps" list.
        parsedmappage.setDynamic(true);
        // The map is cached under the upper-cased name, which is the key the second lookup above
        // tries. A later request for "dynamic_net" therefore finds "DYNAMIC_NET" without fetching
        // again.
        mapName=mapName.toUpperCase();
        put(mapName, parsedmappage);
	
        return parsedmappage;
    }
	
    /** 
     * Delete this dynamic that is in the dynamic map cache
     * If no such dynamic map exist, do nothing.
     * @param mapName the map name to delete
     */
    public ParsedMapPage deleteDynamicMap(String mapName) {
        // The name is upper-cased to match how dynamic maps are cached. Only an entry flagged
        // dynamic is removed, so a stored map with the same key is left alone and null is
        // returned.
        if (mapName==null) return null;
        mapName=mapName.toUpperCase();
        ParsedMapPage m;
        if ((m=(ParsedMapPage)get(mapName))!=null && m.getDynamic()) 
        {
            // Resource removal errors are ignored, so the table entry is still removed.
            try {
                resbox.removeMap(mapName);
            } catch (IOException ioe) {
            } catch(NoSuchMapException e) {}
	   
            Utility.debug(8, "MapBox.deleteDynamicMap() deleting map:"+mapName);
            return (ParsedMapPage)remove(mapName);
        }
        return null;
    }
	
    /** 
     * Delete all dynamic maps that is in the dynamic map cache
     * If no such dynamic map exist, do nothing.
     */
    public ParsedMapPage[] deleteAllDynamicMaps() {
        // Each key is checked, and every entry flagged dynamic is removed together with its
        // resources. The removed pages are returned as an array, which is empty when there were
        // none.
        java.util.Enumeration e = keys();
        String mapName = null;
	
        ArrayList mapArrayList = new ArrayList(); 

	
        while (e.hasMoreElements()) {
            mapName = (String)e.nextElement();

            ParsedMapPage m;
            if ((m=(ParsedMapPage)get(mapName))!=null && m.getDynamic()) 
            {
                try {
                    resbox.removeMap(mapName);
                } catch (IOException ioe){
                } catch (NoSuchMapException nsme) {}

			   
                Utility.debug(8, "MapBox.deleteAllDynamicMap() deleting map:"+mapName);
                mapArrayList.add(remove(mapName));
	
            }
        }
        // The removed pages are copied into a typed array so that callers get ParsedMapPage[]
        // rather than Object[].
        ParsedMapPage[] mapArray = new ParsedMapPage[mapArrayList.size()];
        Object[] tmpArrayList = mapArrayList.toArray();

        for(int i=0; i< mapArrayList.size(); i++) {
            mapArray[i] = (ParsedMapPage)  tmpArrayList[i];
        }
	
        return mapArray;
    }
    
    // IMPLEMENTING NCWDataSourceConfigListener and NCWConnectionListener
    public void configChanged(NCWConfigChangeEvent event) {
        // Every map is given a new modification time so that it counts as changed after a data
        // source config change.
        updateTimestampsForAllMaps();
        if(Utility.debug()) {
            Utility.debug(10, "MapBox: 'ConfigChangeEvent' all maps set to be refreshed");
        }
    }

    public void connectionEvent(NCWConnectionEvent connectionEvent){
        // Connection changes are handled the same way as config changes: every map's modification
        // time is reset.
        updateTimestampsForAllMaps();
        if(Utility.debug()) {
            Utility.debug(10, "MapBox: 'ConnnectionEvent' all maps set to be refreshed");
        }
    }
    /**
     * The work runs on a new thread so that the event callback returns at once. The time is read
     * once, so every map gets the same timestamp.
     */
    private void updateTimestampsForAllMaps(){
        Thread worker = new Thread(new Runnable() {
            public void run(){
                long time = System.currentTimeMillis();
                // The iterator runs over the live values of this table, which includes both
                // dynamic and transient maps.
                Iterator iter = values().iterator();
                ParsedMapPage nextMap = null;
                while (iter.hasNext()) {
                    nextMap = (ParsedMapPage) iter.next();
                    nextMap.setMapModTime(time);
                }

            }
        });
        worker.start();
    }
}
