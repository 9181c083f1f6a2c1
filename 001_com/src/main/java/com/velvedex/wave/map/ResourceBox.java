/*
 * Keeps an in-memory catalogue of map resource files on disk. The singleton is itself a Hashtable
 * from map name to a Hashtable that maps resource file name to its size as a Long. A separate
 * table holds common image files that are offered with every map. init fills both by scanning the
 * configured directories at class load, and reLoadMapResource re-reads one map's directory when a
 * lookup or batch needs it. Removal works by renaming: resources get a .bak suffix and map folders
 * get _bak, and the scans in init and reLoadMapResource skip names ending in bak. The Vector-based
 * methods take batches of requests, collect per-item errors into one text reply, and return an
 * empty string when nothing failed.
 */
package com.velvedex.wave.map;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.configmanager.ConfigData;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Manages the resource for the maps on the Web WAVE Server
 * contains the resources for the map
 */
public class ResourceBox extends Hashtable
{
    /**
     * Private, so the static block makes the only instance. The field initializers for
     * resourcebase and commonImages run before this body, so init already sees both directory
     * paths.
     */
    private ResourceBox()
    {
        init();
    }

    /**
     * Extensions admitted into the common resources, compared case-sensitively with the text after
     * a file's last dot: "logo.gif" gives "gif" and is kept, while "logo.GIF" gives "GIF" and is
     * not.
     */
    static private List IMAGE_EXTENSIONS;
    /**
     * Static blocks run in textual order, so this list is filled before the later block builds the
     * instance whose init reads it; moved below that block, IMAGE_EXTENSIONS would still be null
     * during init.
     */
    static
    {
        IMAGE_EXTENSIONS = new ArrayList();
        IMAGE_EXTENSIONS.add("jpg");
        IMAGE_EXTENSIONS.add("jpeg");
        IMAGE_EXTENSIONS.add("gif");
    }

    /**
     * Returns the single instance created when the class was loaded.
     */
    public static ResourceBox getInstance()
    {
        return instance;
    }

    // A map or resource name must be a single entry of its parent directory
    private static boolean isPlainName(String name)
    {
        // Every path here is built by string concatenation, so rejecting both kinds of slash, the
        // platform separator, "." and ".." keeps each name a direct child of its folder: "a.gif"
        // passes, while "", "..", "sub/a.gif" and "..\a.gif" all fail.
        return name != null && name.length() > 0
            && !name.equals(".") && !name.equals("..")
            && name.indexOf('/') == -1 && name.indexOf('\\') == -1
            && name.indexOf(File.separatorChar) == -1;
    }

   private static ResourceBox instance;
    /**
     * Base folder of the per-map resource folders. Paths append the map name straight onto it, as
     * in resourcebase + mapName + File.separator, so the property value is expected to end with a
     * separator.
     */
    String resourcebase  = WebtopProps.getInstance().getFileProperty("resources.directory");
    /**
     * Folder whose image files form the common resources offered with every map.
     */
    String commonImages  = WebtopProps.getInstance().getFileProperty("resources.directory.common");
    public static final String MAP_NAME = "mapName";
    public static final String RESOURCE_NAME = "name";
    private static String COMMON_KEY = "__common";
    /**
     * Common image name to file size as a Long; null when the common path was not a directory at
     * the last init, which getResources checks before merging.
     */
    private Map _commonResources;

    /**
     * Creates the singleton once the list and constants above exist; construction runs init, so
     * the disk scan and handler registration happen at class load.
     */
    static
    {
        instance = new ResourceBox();
    }
    
    public void init()
    {
        AutoAdminXMLRPCServer _xmlrpc = AutoAdminXMLRPCServer.getInstance();
        // Registers this object under the name "resource" with the admin XML-RPC server before any
        // table is filled.
        _xmlrpc.addHandler("resource",this);
        // init is public, so it may run again. Resetting here drops stale common entries, while
        // map entries are only replaced by put, so a map whose folder has vanished stays in the
        // table.
        _commonResources = null;
        File resdir = new File(commonImages); // get a File object for the common resource directory

        String resourceName = null;
        String extension = null;
        if (resdir.isDirectory())
        {
            String resources[] = resdir.list();
            _commonResources = new HashMap(89);
            for (int m = 0; m < resources.length; m++)
            {
                resourceName = resources[m];
                // Uses the last dot, so "banner.old.jpg" yields "jpg"; a name without a dot is
                // never a common resource.
                int dotIndex = resourceName.lastIndexOf('.');
                if (dotIndex != -1)
                {
                    extension = resourceName.substring(dotIndex + 1);
                    if (IMAGE_EXTENSIONS.contains(extension))
                    {
                        // The size is read from disk now and is not refreshed until init runs
                        // again.
                        File resfile = new File(resdir + File.separator + resourceName);
                        _commonResources.put(resourceName, new Long(resfile.length()));
                    }
                }
            }
        }

        resdir = new File(resourcebase); // get a File object for the resource directory


        if (!resdir.isDirectory())
            LogFile.println("No resource directory");
        else
        {
            // read the maps for the resource directories
            String maps[] = resdir.list();
            Hashtable mapres;
            for (int n = 0; n < maps.length; n++)
            {
                // Skips backups such as a map folder renamed "alpha_bak" by removeMap or a file
                // "x.bak", and any name starting with "__", so none of these becomes a map.
                if((!maps[n].endsWith("bak")) && (!maps[n].startsWith("__"))) {
                    mapres = new Hashtable();

                    String resourcedir = resourcebase + maps[n] + File.separator;
                    File dir = new File(resourcedir);
                    if (!dir.isDirectory())
                    {
                        LogFile.println("No resource directory for map " + maps[n] + " Making one!");
                        // A newly made directory is empty, so the map is registered with no
                        // resources and the listing step is skipped. If mkdir fails, the
                        // map is skipped.
                        if (dir.mkdir())
                        {
                            put(maps[n], mapres);
                            continue;
                        }
                        else
                        {
                            LogFile.println("Can't make resource directory for map " + maps[n]);
                            continue;
                        }
                    }


                    String[] resources = dir.list();
                    File resfile;
                    for (int m = 0; m < resources.length; m++)
                    {
                        // Names ending in bak are backups made by backupResource or removeResource
                        // and are left out of the catalogue.
                        if(!resources[m].endsWith("bak"))
                        {
                            resfile = new File(resourcedir + resources[m]);
                            mapres.put(resources[m], new Long(resfile.length()));
                        }
                    }
                    // Replaces any earlier table for this map with the freshly read one.
                    put(maps[n], mapres);
                }
            }
        }

    }

    // Reloads the resources of a map from its resource directory
    private void reLoadMapResource(String mapName)
    {
        // Builds a new table rather than editing the current one, so files gone from disk
        // disappear from the catalogue and sizes are refreshed.
        Hashtable mapres = new Hashtable();
        String resourcedir = resourcebase + mapName + File.separator;
        File dir = new File(resourcedir);


        String[] resources = dir.list();
        // A missing or unreadable folder makes list return null; treating that as empty still
        // registers the map, with no resources, through the put below.
        if (resources == null)
        {
            LogFile.println("Can't read resource directory for map " + mapName);
            resources = new String[0];
        }
        File resfile;
        for (int m = 0; m < resources.length; m++)
        {
            if(!resources[m].endsWith("bak"))
            {
                resfile = new File(resourcedir + resources[m]);
                mapres.put(resources[m], new Long(resfile.length()));
            }
         }
         // Always registers mapName, even when its folder was absent, so a later get on it returns
         // a table.
         put(mapName,mapres);
    }

    /**
     * Builds a text report from the current folder listings rather than the cached tables,
     * covering only maps already registered, in the order given by getResourceDirs.
     */
    public String  getList(Vector ignor)
    {
        String[] s = getResourceDirs();

        String title = "\nMap resources hosted on the server\n";
        StringBuffer message = new StringBuffer(title);
        message.append(Utility.appendStars());

        File dir = null;
        String files[] = null;
        for(int j=0;j<s.length;j++)
        {
            dir = new File(resourcebase+File.separator+s[j]);
            files = dir.list();
            if (files == null)
                continue;
            // Maps with no files, or whose only file ends in .bak, are left out; a map holding two
            // backups and nothing else still gets a heading with no entries below it.
            if (files.length < 1)
                continue;
            if (files.length == 1)
                if (files[0].endsWith(".bak"))
                    continue;

            message.append("\n\nMap "+s[j]);
            message.append(" contains:");


            for(int f=0;f<files.length;f++)
            {
                if (files[f].endsWith(".bak"))
                    continue;

                message.append("\n");

                // Six spaces plus the one prefixed below indent each file by seven: for map alpha
                // holding a.gif and a.gif.bak the report gains "\n\nMap alpha contains:\n
                // a.gif".
                for(int y=0;y<6;y++)
                    message.append(" ");

                message.append(" "+files[f]);
            }
        }

        return message.toString();
    }

    public String[] getResources(String mapname) throws NoSuchMapException
    {
        // Creates the map's resource entry on demand when the name is unknown.
        return getResources(mapname, true);
    }

    /**
     * returns the resource dirs available for this server.
     * the list has no common items.
     */
    public String[] getResourceDirs()
    {
        // The keys are only map names; common resources live in _commonResources, and init skips
        // folder names starting with "__".
        Enumeration e = keys();
        String[] dirs = new String[size()];
        int n = 0;
        while (e.hasMoreElements())
        {
            dirs[n] = (String) e.nextElement();
            n++;
        }
        return Utility.sortStringArray(dirs);
    }

    /**
     * Get the list of resources for a particular map
     * @param mapname the name of the map to get the resource for
     * @param make whether to create the map's resource dir when it is unknown
     * @return the list of resources
     */
    public String[] getResources(String mapname, boolean make) throws NoSuchMapException
    {
        // An unknown map is rejected unless make is true and the name is plain. Otherwise its
        // folder is created and then read, so a folder that exists on disk but not in the table is
        // picked up too: mkdir fails and is logged, and reLoadMapResource still loads its files.
        if (!containsKey(mapname))
        {
            if (!make || !isPlainName(mapname))
                throw new NoSuchMapException("No map of name " + mapname);
            try
            {
                setNewMapResources(mapname);
            } catch(MapExistsException mee){}
            reLoadMapResource(mapname);
        }
        else
        {
            // Known maps are re-read as well, so the list reflects the folder at call time rather
            // than the cached table.
            reLoadMapResource(mapname);
         }
        Hashtable reses = (Hashtable) get(mapname);
        // The TreeSet merges both name sets without duplicates: a map file logo.gif that also
        // exists in the common folder appears once.
        Set resources = new TreeSet();
        if (_commonResources != null)
            resources.addAll(_commonResources.keySet());
        resources.addAll(reses.keySet());
        Iterator e = resources.iterator();
        String[] res = new String[resources.size()];

        int n = 0;
        while (e.hasNext())
        {
            res[n] = (String) e.next();
            n++;
        }
        return Utility.sortStringArray(res);
    }


    /**
     * Duplicate the resources from one map to another
     * @param oldname the existing map name
     * @param newname the newly created map name
     */
    public void duplicateResources(String oldname, String newname) throws
        NoSuchResourceException, NoSuchMapException, MapExistsException, IOException
    {
        Utility.debug(9, "Duplicating Resources: from " + oldname + " to " + newname);

        // Checks run in a fixed order: an existing newname gives MapExistsException before the
        // name is validated, then an invalid newname or unknown oldname gives NoSuchMapException,
        // all before anything is created.
        if (containsKey(newname))
        {
            Utility.debug(1, "Resource Dir for " + newname + " exists");
            throw new MapExistsException("Resource Dir for map with " + newname + " already exists");
        }

        if (!isPlainName(newname))
            throw new NoSuchMapException("No map of name " + newname);

        if (!containsKey(oldname))
            throw new NoSuchMapException("No map of name " + oldname);

        // Create a new map resource dir for the new map
        setNewMapResources(newname);

        // Now read in resources of old map
        Hashtable reses = (Hashtable) get(oldname);
        // Copies the files in the old map's cached table, not a fresh listing, so files added on
        // disk since the last load are not copied.
        Enumeration e = reses.keys();
        while (e.hasMoreElements())
        {
            String resource2copy = (String) e.nextElement();
            File oldfile = new File(resourcebase + oldname + File.separator + resource2copy);
            File newfile = new File(resourcebase + newname + File.separator + resource2copy);
            FileInputStream from = new FileInputStream(oldfile);
            FileOutputStream to = new FileOutputStream(newfile);
            byte[] buffer = new byte[4096];
            int bytes_read;
            // Copies in 4096-byte chunks; read returns -1 at end of file, and each write uses only
            // the bytes_read actually filled.
            while ((bytes_read = from.read(buffer)) != -1)
                to.write(buffer, 0, bytes_read); // write
            from.close();
            to.close();
            // Records the old file's length as the new size and needs newname to be registered. If
            // setNewMapResources could not create or register it, either the output stream or this
            // call fails and the loop stops at the first resource.
            addResource(newname, resource2copy, oldfile.length());
            Utility.debug(5, "Copied resource " + resource2copy);
        }
    }

    /**
     * Set the resources dir for the new map.
     * @param mapname the name of the map to set the resources for
     */
    public void setNewMapResources(String mapname) throws MapExistsException
    {
        // A known map is an error, but an invalid name or a failed mkdir only logs and returns,
        // leaving the map unregistered; getResources follows with reLoadMapResource to cover that
        // case.
        if (containsKey(mapname))
            throw new MapExistsException("Resource Dir for map with " + mapname +
                " already exists");

        if (!isPlainName(mapname))
        {
            LogFile.println("Can't make resource directory for map " + mapname);
            return;
        }

        Hashtable mapres = new Hashtable();
        String resourcedir = resourcebase + mapname + File.separator;
        File dir = new File(resourcedir);
        // mkdir makes only the last level and fails when the folder already exists, so an existing
        // but unregistered folder is not registered here.
        if (dir.mkdir())
        {
            put(mapname, mapres);
        }
        else
        {
            LogFile.println("Can't make resource directory for map " + mapname);
        }
    }


    public Long getFileSize(String mapname, String resname) throws NoSuchResourceException, NoSuchMapException
    {
        // Returns the size cached at the last load or add without touching the disk; the map is
        // checked first, so an unknown map always gives NoSuchMapException.
        if (containsKey(mapname))
        {
            Hashtable resources = (Hashtable) get(mapname);
            if (resources.containsKey(resname))
            {
                Long size = (Long) resources.get(resname);
                return size;
            }
            else
                throw new NoSuchResourceException("Resource " + resname + " not found for map " + mapname);
        }
        else
            throw new NoSuchMapException("No Such Map " + mapname);
    }

    /**
     * Add a resources to the list for a particular map
     * @param mapname the name of the map to add the resource to
     * @param resname the name of the resource being added
     */
    public void addResource(String mapname, String resname, long filesize) throws NoSuchMapException
    {
        LogFile.println("Add Resource " + resname + " to map " + mapname);
        // Updates only the cached table and writes nothing to disk; an existing entry's size is
        // overwritten.
        if (containsKey(mapname))
        {
            Hashtable resources = (Hashtable) get(mapname);
            resources.put(resname, new Long(filesize));
            return;
        }
        LogFile.println("no map of name " + mapname);
        throw new NoSuchMapException("No map of name " + mapname);
    }

    // Writes the resource file into the map's directory and records it in the box
    public void addResource(String mapname, String resname, byte[] content) throws NoSuchMapException, IOException
    {

        LogFile.println("Add Resource " + resname + " to map " + mapname);
        try
        {
            // Both names are checked before anything is written.
            if (!isPlainName(mapname) || !isPlainName(resname))
                throw new IOException("Invalid resource name " + resname + " for map " + mapname);

            // Writes through Utility.addFile, then records content.length as the size without
            // re-reading the file.
            Utility.addFile(resname, resourcebase, mapname, content);

            long filesize = content.length;

            // Expects mapname to be registered already; the batch methods load it with
            // reLoadMapResource first.
            Hashtable resources = (Hashtable) get(mapname);
            resources.put(resname, new Long(filesize));
            return;
        }
        catch(IOException ie)
        {
            // Every IOException, from the name check or the write, leaves as NoSuchMapException
            // with the same message, so the IOException in the throws clause never comes from this
            // body.
            LogFile.println(ie.getMessage());
            throw new NoSuchMapException(ie.getMessage());
        }

    }

    /**
     * Each element of fileData is a Vector of the map name and a Vector of [name, byte[]] pairs. A
     * map unknown to ConfigData is reported and skipped, and a valid map missing from the table is
     * first loaded from disk.
     */
    public String createOrReplaceResource(Vector fileData)
    {
        String mapName = null;
        String resName = null;
        byte[] content = null;
        int idx = 0;
        StringBuffer sb = new StringBuffer();
        Vector data;
        Vector resV;
        Vector resContentV;
        for (int s = 0; s < fileData.size(); s++)
        {
            data = (Vector) fileData.get(s);
            mapName = (String) data.get(0);

            if(!ConfigData.validateData("maps", mapName))
            {
                sb.append("\nCannot createOrReplace resource to map " + mapName +
                                              " - map does not exist");
                continue;
            }

            if(!containsKey(mapName))
                reLoadMapResource(mapName);

            resV = (Vector) data.get(1);

            for (int v = 0; v < resV.size(); v++)
            {
                resContentV = (Vector) resV.get(v);

                resName = (String) resContentV.get(0);

                // keep only the file name part of the resource name
                idx = resName.lastIndexOf("\\");
                // The backslash is checked first and wins: "C:\pics\logo.gif" becomes "logo.gif",
                // but "C:\pics\a/b.gif" becomes "a/b.gif", which the name check in addResource
                // then rejects.
                if (idx != -1)
                    resName = resName.substring(idx + 1);
                else
                {
                    idx = resName.lastIndexOf("/");
                    if (idx != -1)
                        resName = resName.substring(idx + 1);
                }

                content = (byte[]) resContentV.get(1);

                Hashtable resources = (Hashtable) get(mapName);
                // An existing resource is renamed to name.bak before the write while its table
                // entry stays; after a success the backup remains on disk, hidden from later loads
                // by the bak filter.
                if(resources.containsKey(resName))
                    backupResource(mapName, resName);

                try
                {
                    addResource(mapName, resName, content);
                }
                catch(NoSuchMapException nme)
                {
                    sb.append("\nCannot createOrReplace resource to map " + mapName +
                                                  " - " + nme.getMessage());
                    // Renames the .bak back over the name; when no backup was taken there is no
                    // .bak file, so nothing changes on disk.
                    restoreResource(mapName, resName);
                }
                catch(IOException ie)
                {
                    sb.append("\nCannot createOrReplace resource to map " + mapName +
                                                  " - " + ie.getMessage());
                    restoreResource(mapName, resName);
                }
            }
        }
        // Any collected text means at least one failure; it is logged and prefixed with "Error",
        // so an empty string signals full success.
        if(sb.length()!=0)
        {
            LogFile.println("WAAPI: "+sb.toString());
            sb.insert(0,"Error");
        }
        return sb.toString();
            
    }

    public void backupResource(String mapname, String resname)
    {
        // Renames only, ignoring renameTo's result, and leaves the cached table as it is; invalid
        // names do nothing.
        if (!isPlainName(mapname) || !isPlainName(resname))
            return;
        File f1 = new File(resourcebase + mapname + File.separator + resname);
        File f2 = new File(resourcebase + mapname + File.separator + resname + ".bak");
        f1.renameTo(f2);
    }

    public void restoreResource(String mapName, String resName)
    {
        // Moves name.bak back to name and drops a name.bak key from the table; loads skip bak
        // names, so that key is normally absent and the resource's own entry is left unchanged.
        if (!isPlainName(mapName) || !isPlainName(resName))
            return;
        Hashtable resources = (Hashtable) get(mapName);

        String resourcedir = resourcebase + mapName + File.separator;
        File f1 = new File(resourcedir + resName);
        File f2 = new File(resourcedir + resName + ".bak");
        f2.renameTo(f1);

        resources.remove(resName + ".bak");
    }

    /**
     * Takes the same nested Vector layout as createOrReplaceResource, with the same map check and
     * name trimming, but takes no backup of an existing file and restores nothing on failure.
     */
    public String addResource(Vector filedata)
    {
        Vector data = new Vector();
        String mapName = null;
        Vector resV = new Vector();
        Vector resContentV = new Vector();
        String resName = null;
        byte[] content = null;
        int idx = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < filedata.size(); ++i)
        {
            data = (Vector) filedata.get(i);
            mapName = (String) data.get(0);

            if(!ConfigData.validateData("maps", mapName))
            {
                sb.append("\nCannot add resource to map " + mapName +
                                              " - map does not exist");
                continue;
            }

            if(!containsKey(mapName))
                reLoadMapResource(mapName);

            resV = (Vector) data.get(1);

            for (int v = 0; v < resV.size(); v++)
            {
                resContentV = (Vector) resV.get(v);

                resName = (String) resContentV.get(0);

                // keep only the file name part of the resource name
                idx = resName.lastIndexOf("\\");
                if (idx != -1)
                    resName = resName.substring(idx + 1);
                else
                {
                    idx = resName.lastIndexOf("/");
                    if (idx != -1)
                        resName = resName.substring(idx + 1);
                }

                content = (byte[]) resContentV.get(1);

                try
                {
                    addResource(mapName, resName, content);
                }
                catch(NoSuchMapException nme)
                {
                    sb.append("\nCannot add resource to map " + mapName + " - " + nme.getMessage());
                }
                catch(IOException ie)
                {
                    sb.append("\nCannot add resource to map " + mapName + " - " + ie.getMessage());
                }
            }
        }
        if(sb.length() != 0)
        {
            LogFile.println("WAAPI: "+sb.toString());
            sb.insert(0,"Error");
        }
        return sb.toString();
    }


    public String removeResource(Vector resourcedata)
    {
        // Each element is a WAVE data string parsed into a Nova; its mapName property picks the
        // map and each child's name property names one resource to remove.
        Nova nova = null;
        WAVEDataParser wdp = null;
        Enumeration children = null;
        String mapName = null;
        String resourceName = null;
        String data = null;
        Nova tmpNova = null;
        StringBuffer sb = new StringBuffer();

        // The parse exceptions are caught outside the loop, so a string that fails to parse ends
        // the whole batch and later elements are skipped; errors for single resources are caught
        // inside and the loop goes on.
        try
        {
            wdp = new WAVEDataParser();

            for (int i = 0; i < resourcedata.size(); ++i)
            {
                data = (String) resourcedata.get(i);
                nova = wdp.parseString(data);

                children = nova.getNova();

                // The keys used here equal MAP_NAME and RESOURCE_NAME.
                mapName = (String) nova.getProperty("mapName");

                if(!ConfigData.validateData("maps", mapName))
                {
                    sb.append("\nCannot remove resource from map " + mapName +
                                              " - map does not exist");
                    continue;
                }

                if(!containsKey(mapName))
                    reLoadMapResource(mapName);

                while (children.hasMoreElements())
                {
					try{
                    	tmpNova = (Nova) children.nextElement();

                    	resourceName = (String) tmpNova.getProperty("name");
                    
                    	// keep only the file name part of the resource name
                    	if(resourceName.indexOf("/")!=-1)
                        	resourceName = resourceName.substring(resourceName.lastIndexOf("/") + 1);
                    
                    	// Only the forward slash is trimmed above, unlike the add methods: a name
                    	// with backslashes is looked up whole and, unless cached that way, gives
                    	// NoSuchResourceException.
                    	removeResource(mapName, resourceName);
					}catch(NoSuchMapException nme)
                	{
                    	sb.append("\nCannot remove resource "+resourceName+" from map " + mapName + " - " +nme.getMessage());
                	}
                	catch(NoSuchResourceException nme)
                	{
						sb.append("\nCannot remove resource "+resourceName+" from map " + mapName + " - " +nme.getMessage());
                	}
                	catch(IOException nme)
                	{
						sb.append("\nCannot remove resource "+resourceName+" from map " + mapName + " - " +nme.getMessage());
                	}
                }
            }
        }
        catch(NoSuchItemException ne)
        {
            sb.append("\nCannot remove resource "+resourceName+" from map " + mapName + " - " +ne.getMessage());
        }
        catch(ParseException pe)
        {
            sb.append("\nCannot remove resource "+resourceName+" from map " + mapName + " - " +pe.getMessage());
        }
        if(sb.length()!=0)
        {
            LogFile.println("WAAPI: "+sb.toString());
            sb.insert(0,"Error");
        }
        return sb.toString();
    }


    /**
     * Remove a resource to the list for a particular map
     * @param mapname the name of the map to remove the resource from
     * @param resname the name of the resource being removed
     */
    public void removeResource(String mapname, String resname) throws
        NoSuchResourceException, NoSuchMapException, IOException
    {
        LogFile.println("Remove resource from " + mapname);
        // Only the cached table is consulted, so a file on disk that was never loaded gives
        // NoSuchResourceException. The file is renamed to name.bak, so it stays on disk but is
        // skipped by the next load.
        if (containsKey(mapname))
        {
            Hashtable resources = (Hashtable) get(mapname);
            if (resources.containsKey(resname))
            {
                File f1 = new File(resourcebase + mapname + File.separator + resname);
                File f2 = new File(resourcebase + mapname + File.separator + resname + ".bak");
                Utility.renameFile(f1,f2);
                // If renameFile throws, this line is not reached and the entry remains.
                resources.remove(resname);
                return;
            }
            LogFile.println(" resource not found");
            throw new NoSuchResourceException("resource not found");
        }
        LogFile.println("No map of name " + mapname);
        throw new NoSuchMapException("No map of name " + mapname);
    }

    /**
     * Removes a map from the map resource directory
     * @param mapname the name of the map to remove
     */
    public void removeMap(String mapname) throws NoSuchMapException, IOException
    {
        try
        {
            // Every exception, including this NoSuchMapException, is caught and printed below, so
            // callers never receive one.
            if (!containsKey(mapname))
                throw new NoSuchMapException("No map of name " + mapname);

            File f1 = new File(resourcebase + mapname);
            File f2 = new File(resourcebase + mapname + "_bak");
            // The folder becomes mapname_bak, which init later skips because the name ends in bak;
            // the entry is removed even when renameTo returns false.
            f1.renameTo(f2);
            remove(mapname);
        }catch(Exception e){Utility.printStackTrace(e);}
    }

    public String getResourcePath(String mapName, String resource)
    {
        // Returns an empty string for every input.
        return "";
    }
}
