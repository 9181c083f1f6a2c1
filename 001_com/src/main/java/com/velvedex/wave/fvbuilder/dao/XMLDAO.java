/*
 * Keeps named filter boxes and view boxes in two in-memory maps and persists each box as an XML
 * file under a configured data directory, either as "global" data or per user under
 * "users/<box>/". load parses a box file with Commons Digester factories. If the file is missing,
 * it creates an empty box and saves it. A first load also schedules a timed task that reloads the
 * file later. save writes the whole box to a ".new" file and swaps it in through a ".old" backup.
 * On a reload, the old and new boxes are compared to update or delete transient entities, and then
 * a "resync all" command is queued. The two maps are guarded by locking on the map objects, while
 * the pathname fields are shared by every caller of the singleton.
 */
package com.velvedex.wave.fvbuilder.dao;

import com.ibm.tivoli.ncw.utility.FileUpdateTask;
import com.ibm.tivoli.ncw.utility.FileUpdateTaskConfiguration;
import com.ibm.tivoli.ncw.utility.FileUpdateTimerTask;
import com.ibm.tivoli.ncw.utility.TimerControl;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.command.CommandQueue;
import com.velvedex.wave.entity.TransientEntityFactory;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.fvbuilder.Data;
import com.velvedex.wave.fvbuilder.DataBox;
import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.fvbuilder.SortColumn;
import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.fvbuilder.ViewBox;
import com.velvedex.wave.fvbuilder.VisualEntry;
import com.velvedex.wave.fvbuilder.WebtopUser;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

/**
 * Singleton whose only instance is built eagerly in _instance. Its constructor registers the
 * instance with the XML-RPC server and reads the timer settings.
 */
public class XMLDAO extends DAO {

	/**
	 * Paths are built by appending the access name straight onto this string, so it needs a
	 * trailing separator. Without one, "users" is joined to the last directory name.
	 */
	private String rootdir = null;
	
	/**
	 * Static and declared above _instance, so it is already set when the singleton is constructed.
	 * Reloads queue "resync all" here.
	 */
	private static CommandQueue commandQueue = CommandQueue.getInstance(); 
	/**
	 * Start delay and period handed to TimerControl.scheduleTask for every updater task. Both are
	 * parsed in init.
	 */
	private long filterViewUpdateStartdelay;
	private long filterViewUpdateRunperiod;
	/**
	 * One configuration object is shared by every FileUpdateTimerTask this class schedules.
	 */
	private FileUpdateTaskConfiguration updateTaskConfiguration;
	
	/**
	 * In MessageFormat a doubled single quote prints one literal quote. For example, {"Creating",
	 * "u1"} gives "XMLDAO: Creating filter box 'u1'.".
	 */
	private Format CREATE_UPDATE_FILTER_MESSAGE = new MessageFormat("XMLDAO: {0} filter box ''{1}''.");
	private Format CREATE_UPDATE_VIEW_MESSAGE = new MessageFormat("XMLDAO: {0} view box ''{1}''.");
	private Format SCHEDULE_XMLDAOUPDATERTASK_MESSAGE = new MessageFormat("Scheduling XMLDAOUpdaterTask, type: ''{0}'', access: ''{1}'', boxname: ''{2}'', file: ''{3}''.");
    private Format RUNNING_XMLDAOUPDATERTASK_MESSAGE = new MessageFormat("Running XMLDAOUpdaterTask, updating file ''{0}''.");
	/**
	 * {1} is the type followed by "s". For example, {"global", "filter"} gives "Sucessfully
	 * updated 'global' filters.".
	 */
	private Format WAPPI_FILTERVIEW_UPDATE_MESSAGE = new MessageFormat("Sucessfully updated ''{0}'' {1}s.\n");
	private Format WAPPI_FILTERVIEW_UPDATE_ERROR_MESSAGE = new MessageFormat("Failed to update ''{0}'' {1}s.\n");
	private Format WAPPI_FILTERVIEW_UPDATE_NOACTIVE_MESSAGE = new MessageFormat("Currently no active {0}s require to be updated.\n");
	/**
	 * Arguments are the box name, the type and the filter or view name being removed.
	 */
	private Format UNREGISTER_TRANSIENT_ENTITIES_MESSAGE = new MessageFormat("Removing transient entity for {0} using {1} {2}.\n");
	
	/**
	 * Instance field initializers, including both maps, run after super() and before init(), so
	 * init can rely on them.
	 */
	private XMLDAO() {
		super();
		
		init();
	}
    
    private static XMLDAO _instance = new XMLDAO();

    public static XMLDAO getInstance() {
        return _instance;
    }

	/**
	 * A missing or non-numeric delay or period makes Long.parseLong throw. That fails the static
	 * initialization of _instance and with it the whole class.
	 */
	private void init() {
		 
		 WebtopProps props = WebtopProps.getInstance();	
		 
		 //  wappi prop
		 //  rootdir directory where filter and view data will be saved	
		 rootdir = props.getFileProperty("data.file");
		 
		 // register for XML-RPC reload requests
		AutoAdminXMLRPCServer xmlrpc =  AutoAdminXMLRPCServer.getInstance();
		// Registers this object under the handler name "xmldao", so remote calls can reach its
		// public methods, such as reloadFiltersAndViews.
		xmlrpc.addHandler("xmldao", this);
		 
		 // for the timed filter and view updates
		updateTaskConfiguration = new FileUpdateTaskConfiguration();
		// new Boolean(String) is true only for "true" in any letter case. A null or any other text
		// gives false.
		updateTaskConfiguration.setRunAlways(new Boolean(props.getProperty("timedtasks.filterviews.runalways")));
		updateTaskConfiguration.setTestTimestamp(new Boolean(props.getProperty("timedtasks.filterviews.testTimestamp")));
		updateTaskConfiguration.setTestFileSize(new Boolean(props.getProperty("timedtasks.filterviews.testFileSize")));
		 
		 filterViewUpdateStartdelay = Long.parseLong(props.getProperty("timedtasks.filterviews.startdelay"));
		 filterViewUpdateRunperiod = Long.parseLong(props.getProperty("timedtasks.filterviews.runperiod"));
	}
	
    /**
     * TreeMaps keyed by box name, so the box arrays and reload reports come out in name order.
     * TreeMap is not thread-safe, so callers lock the map object itself.
     */
    private TreeMap filterboxes = new TreeMap();
    private TreeMap viewboxes = new TreeMap();

    private WebtopUser user = null;

    /**
     * Last file path written by save or writeNew*Box. load uses a local variable of the same name
     * and does not touch this field.
     */
    private String pathname = null;

    /**
     * Backup and temporary paths of the latest save. Both are overwritten on each save.
     */
    private String pathnameOld = null;

    private String pathnameNew = null;

	/**
	 * @return Returns the pathname.
	 */
	public String getPathname() {
		return pathname;
	}
	
	/**
	 * @param pathname The pathname to set.
	 */
	public void setPathname(String pathname) {
		this.pathname = pathname;
	}
	
    public void setUser(WebtopUser user) {
        this.user = user;
    }

    public WebtopUser getUser() {
        return user;
    }

    /**
     * Any datatype other than "filter", including a misspelling, selects the view map. A null
     * datatype throws NullPointerException, and an unknown name returns null.
     */
    public DataBox getDataBox(String name, String datatype) {
        DataBox db = null;
        if(datatype.equals("filter")){
            db = (DataBox)getFilterBox(name);
        } else{
            db = (DataBox)getViewBox(name);
        }
        return(db);
    }

    /**
     * Rejects an existing name only when update is false. With update true, the new box replaces
     * the stored one under the same key. The inner lock on the same map is simply re-entered by
     * the thread.
     */
    public FilterBox createFilterBox(String name, boolean update) throws IllegalArgumentException {
        FilterBox filterbox = null;

        synchronized (filterboxes) {
            if (filterboxes.get(name) != null && !update) {
                throw new IllegalArgumentException("Duplicate filter box '" + name + "'");
            }
            String[] params = new String[] {
            		update ? "Updating" : "Creating", 
            		name
            };
			LogFile.println(CREATE_UPDATE_FILTER_MESSAGE.format(params));
            // The box is created fresh and put in the map, so any box already held under this name
            // is dropped from the map.
            filterbox = new XMLFilterBox(this, name);

            synchronized (filterboxes) {
                filterboxes.put(name, filterbox);
            }
        }

        return filterbox;
    }

    
    /**
     * Unlike createFilterBox, it never rejects an existing name. update only changes the logged
     * verb, and an existing box is replaced.
     */
    public ViewBox createViewBox(String name, boolean update) throws IllegalArgumentException {
        ViewBox viewbox = null;

        synchronized (viewboxes) {
        	String[] params = new String[] {
        		update ? "Updating" : "Creating", 
        		name
        	};
			LogFile.println(CREATE_UPDATE_VIEW_MESSAGE.format(params));
            viewbox = new XMLViewBox(this, name);

            synchronized (viewboxes) {
                viewboxes.put(name, viewbox);
            }
        }

        return viewbox;
    }
    
    /**
     * Registers the box first and then writes xmlData to users/<name>/view.xml. A write failure is
     * only logged, so the box stays in the map even if no file was written.
     */
    public ViewBox createNewViewBox(String name, String xmlData, boolean update) throws IllegalArgumentException {
        ViewBox viewbox = null;

        synchronized (viewboxes) {
            if (viewboxes.get(name) != null && !update) {
                throw new IllegalArgumentException("Duplicate view box '" + name + "'");
            }
            String[] params = new String[] {
            		update ? "Updating" : "Creating",
					name
			};
			LogFile.println(CREATE_UPDATE_VIEW_MESSAGE.format(params));
            viewbox = new XMLViewBox(this, name);

            synchronized (viewboxes) {
                viewboxes.put(name, viewbox);
            }

            try {
                writeNewViewBox("view", "users", name, xmlData);
            } catch(IOException ioe) {
                LogFile.println("XMLDAO:createNewViewBox(): " + ioe);
            }
        }

        return viewbox;
    }
    
    /**
     * Writes xmlData directly into the target file, wrapped in a viewbox element, with no
     * ".new"/".old" swap. For example, rootdir "/data/", access "users" and boxname "u1" give
     * "/data/users/u1/view.xml".
     */
    public void writeNewViewBox(String type, String access, String boxname, String xmlData) throws IOException {

        synchronized (viewboxes) {
            StringBuffer sb = new StringBuffer(rootdir);

            sb.append(access);
            sb.append(File.separator);

            if (access.equals("users")) {
                sb.append(boxname);
                sb.append(File.separator);
            }
            // The directory is checked before mkdir, so a box name such as "../x" is rejected
            // before anything is created.
            ensureWithinRootdir(sb.toString());
            File dir = new File(sb.toString());
            if(!dir.exists()){
               // mkdir creates one level only, so the access directory must already exist. If it
               // fails, writing still goes on, and FileOutputStream then throws
               // FileNotFoundException, an IOException handled below.
               if (!dir.mkdir())
                LogFile.println("XMLDAO:writeNewViewBox - ViewBox already exists");
            }

            sb.append(type + ".xml");

            // Overwrites the shared pathname field that save also uses.
            pathname = sb.toString();
            ensureWithinRootdir(pathname);

            LogFile.println("XMLDAO: Saving data to '" + pathname + "'");

            File fileNew = new File(pathname);
            PrintWriter writer = null;

            try {
				// UTF-8 is set explicitly to match the reader used in load.
				writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileNew), "UTF-8")));
                writer.println("<?xml version='1.0' encoding='UTF-8'?>");

                writer.print("<viewbox");
                // The box name goes into the attribute as is, and xmlData is copied unchanged as
                // the element body.
                writer.print(" name=\"" + boxname + "\">");
                writer.println();
                writer.print(xmlData);
                writer.println();

                writer.println("</viewbox>");

                // PrintWriter does not throw on write errors. checkError flushes and reports them,
                // and the partial file is deleted before the IOException is raised.
                if (writer.checkError()) {
                    writer.close();
                    fileNew.delete();
                    throw new IOException("Saving data to '" + pathname + "'");
                }

                writer.close();
                writer = null;
            } catch (IOException e) {
                if (writer != null) {
                    writer.close();
                }

                fileNew.delete();
                throw e;
            }
        }
    }

	/**
	 * Filter counterpart of createNewViewBox. An existing name without update throws
	 * IllegalArgumentException, and a failed write is only logged.
	 */
	public FilterBox createNewFilterBox(String name, String xmlData, boolean update) throws IllegalArgumentException {
		FilterBox filterbox = null;

        synchronized (filterboxes) {
            if (filterboxes.get(name) != null && !update) {
                throw new IllegalArgumentException("Duplicate view box '" + name + "'");
            }
            String[] params = new String[] {
            		update ? "Updating" : "Creating",
					name
			};
			LogFile.println(CREATE_UPDATE_FILTER_MESSAGE.format(params));
            filterbox = new XMLFilterBox(this, name);

            synchronized (filterboxes) {
                filterboxes.put(name, filterbox);
            }

            try {
                writeNewFilterBox("filter", "users", name, xmlData);
            } catch(IOException ioe) {
                LogFile.println("XMLDAO:createNewViewBox(): " + ioe);
            }
        }

        return filterbox;
	}
	
    /**
     * Filter counterpart of writeNewViewBox. Its filterbox root element is the one load's
     * "filterbox" and "filterbox/filter" patterns match.
     */
    public void writeNewFilterBox(String type, String access, String boxname, String xmlData) throws IOException {

        synchronized (filterboxes) {
            StringBuffer sb = new StringBuffer(rootdir);

            sb.append(access);
            sb.append(File.separator);

            if (access.equals("users")) {
                sb.append(boxname);
                sb.append(File.separator);
            }

            ensureWithinRootdir(sb.toString());
            File dir = new File(sb.toString());
            if(!dir.exists()){
               if (!dir.mkdir())
                LogFile.println("XMLDAO:writeNewFilterBox - Box already exists");
            }

            sb.append(type + ".xml");

            pathname = sb.toString();
            ensureWithinRootdir(pathname);

            LogFile.println("XMLDAO: Saving data to '" + pathname + "'");

            File fileNew = new File(pathname);
            PrintWriter writer = null;

            try {
				writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileNew), "UTF-8")));
                writer.println("<?xml version='1.0' encoding='UTF-8'?>");

                writer.print("<filterbox");
                writer.print(" name=\"" + boxname + "\">");
                writer.println();
                writer.print(xmlData);
                writer.println();

                writer.println("</filterbox>");

                if (writer.checkError()) {
                    writer.close();
                    fileNew.delete();
                    throw new IOException("Saving data to '" + pathname + "'");
                }

                writer.close();
                writer = null;
            } catch (IOException e) {
                if (writer != null) {
                    writer.close();
                }

                fileNew.delete();
                throw e;
            }
        }
    }
    
    /**
     * Returns null when no box has this name.
     */
    public FilterBox getFilterBox(String name) {
        FilterBox box = null;

        synchronized (filterboxes) {
            box = (FilterBox)filterboxes.get(name);
        }

        return box;
    }

    public ViewBox getViewBox(String name) {
        ViewBox box = null;

        synchronized (viewboxes) {
            box = (ViewBox)viewboxes.get(name);
        }

        return box;
    }


    /**
     * Only boxes whose getXMLDAO() is this same instance are accepted. The box leaves the map, but
     * its file on disk is left untouched. A null argument throws NullPointerException.
     */
    public void removeFilterBox(FilterBox filterbox) throws IllegalArgumentException {
        if (this != filterbox.getXMLDAO()) {
            throw new IllegalArgumentException("Filter box not associated with this data source");
        }

        LogFile.println("XMLDAO: Removing filter box '" + filterbox.getBoxname() + "'");

        synchronized (filterboxes) {
            filterboxes.remove(filterbox.getBoxname());
        }
   }

    public void removeViewBox(ViewBox viewbox) throws IllegalArgumentException {
        if (this != viewbox.getXMLDAO()) {
            throw new IllegalArgumentException("View box not associated with this filemanger");
        }

        LogFile.println("XMLDAO: Removing view box '" + viewbox.getBoxname() + "'");

        synchronized (viewboxes) {
            viewboxes.remove(viewbox.getBoxname());
        }
    }

    /**
     * The array is filled under the lock, so later map changes do not alter it. Its runtime type
     * is XMLFilterBox[], so a FilterBox of another class in the map would cause
     * ArrayStoreException.
     */
    public FilterBox[] getFilterBoxes() {
        synchronized (filterboxes) {
            FilterBox[] results = new XMLFilterBox[filterboxes.size()];
            return (FilterBox[])(FilterBox[])filterboxes.values().toArray(results);
        }
    }

    /**
     * Same snapshot rule as getFilterBoxes, with an XMLViewBox[] array.
     */
    public ViewBox[] getViewBoxes() {
        synchronized (viewboxes) {
            ViewBox[] results = new XMLViewBox[viewboxes.size()];
            return (ViewBox[])(ViewBox[])viewboxes.values().toArray(results);
        }
    }

    /**
     * update is true for reloads and false for a first load. Only a first load schedules the
     * updater task, and failures are reported as IOException.
     */
    private void load(String type, String access, String boxname, boolean update) throws IOException {
        int dataType;
        
        // dataType is 0 for "users" access and 1 for any other access, such as "global". It is
        // passed to the filter and view factories.
        if (access.equals("users")) {
            dataType = 0;
        } else {
            dataType = 1;
        }

        // For access "global" the file is <rootdir>global/<type>.xml. For "users" it is
        // <rootdir>users/<boxname>/<type>.xml.
        StringBuffer sb = new StringBuffer(rootdir);

        sb.append(access);
        sb.append(File.separator);

        if (access.equals("users")) {
            sb.append(boxname);
            sb.append(File.separator);
        }

        // The full file path is checked before any directory test, so an escaping box name fails
        // with this IOException.
        ensureWithinRootdir(sb.toString() + type + ".xml");

        // A missing directory is an error, not a new box. Only a missing file inside an existing
        // directory leads to creation below.
        if (!(new File(sb.toString()).isDirectory())) {
            LogFile.println("XMLDAO: filterbox '" + boxname + "' does not exist");
            throw new IOException("filterbox '" + boxname + "' does not exist");
        }

        sb.append(type + ".xml");

        String pathname = sb.toString();

        FileInputStream fis = null;
        BufferedReader br = null;

        try {
            LogFile.println("XMLDAO: Loading data from '" + pathname + "'");
            fis = new FileInputStream(pathname);
            br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

            Digester digester = new Digester();
            // This DAO is the bottom object on Digester's stack, below the boxes the factories
            // create.
            digester.push(this);
            digester.setValidating(false);
            // do not resolve external entities
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            if ("filter".equals(type)) {
                // Box factories receive the update flag, and entry factories receive dataType.
                digester.addFactoryCreate("filterbox", new FilterBoxCreationFactory(this, update));
                digester.addFactoryCreate("filterbox/filter", new FilterCreationFactory(this, dataType));
            } else if ("view".equals(type)) {
                digester.addFactoryCreate("viewbox", new ViewBoxCreationFactory(this, update));
                digester.addFactoryCreate("viewbox/view", new ViewCreationFactory(this, dataType));
                // These nested patterns match the columns/visualEntry and sorting/sortColumn
                // layout that writeViewBox produces.
                digester.addFactoryCreate("viewbox/view/columns/visualEntry", new VisualEntryCreationFactory(this));
                digester.addFactoryCreate("viewbox/view/sorting/sortColumn", new SortColumnCreationFactory(this));
            }

            // br is nulled after a successful close so that the finally block does not close it
            // again.
            digester.parse(br);
            br.close();
            br = null;
            fis = null;
        } catch (FileNotFoundException enfe) {
            /* File not found. Create the new box and save it for the first time */
            if ("filter".equals(type)) {
                // A missing file creates an empty box and saves it. With update false and the name
                // already registered, createFilterBox throws IllegalArgumentException, which this
                // method does not catch.
                createFilterBox(boxname, update);
            } else if ("view".equals(type)) {
                createViewBox(boxname, update);
            }

            try {
                // An empty xmlData has no "viewName=" text, so save writes the view box without
                // replacing any view.
                this.save(type, access, boxname, "");
            } catch (IOException ie) {
                LogFile.println("XMLDAO: Error saving data for new user " + boxname + " to '" + pathname + "':" + ie.getMessage());
                throw new IOException("Error saving data for new user " + boxname + " to '" + pathname + "'");
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in parsing is reported as an IOException with the
            // message "relogin".
            throw new IOException("relogin");
        } catch (Exception e) {
        	// Covers parse errors and exceptions thrown by the factories. Any box under this name
        	// is dropped from the map, including one held before a reload, before the IOException
        	// is raised.
        	Utility.printStackTrace(e);
            LogFile.println("XMLDAO: Error loading data from '" + pathname + "': " + e.getMessage());

            if ("filter".equals(type)) {
                if (filterboxes.get(boxname) != null) {
                    synchronized (filterboxes) {
                        filterboxes.remove(boxname);
                    }
                }
            } else if ("view".equals(type)) {
                if (viewboxes.get(boxname) != null) {
                    synchronized (viewboxes) {
                        viewboxes.remove(boxname);
                    }
                }
            }

            throw new IOException("Error loading data from '" + pathname + "'");
        } finally {
            // br is non-null here only when parsing or closing failed, so this closes the reader
            // on the error paths.
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable t) {
                    LogFile.println("XMLDAO: Loading data from '" + pathname + "': " + t.getMessage());
                }

                br = null;
                fis = null;
            }
        }
        // scheduling the updater task for a filter or view box
        if(!update) {
        	// Runs after a successful parse and after the missing-file path. Reloads pass update
        	// true, so repeated reloads do not stack up timers for the same file.
        	initXMLDAOUpdaterTask(type, access, boxname, pathname);
        }

    }

    /**
     * Wraps the task in a FileUpdateTimerTask that carries the runAlways, timestamp and file-size
     * flags read in init. It is scheduled with the configured delay and period.
     */
    private void initXMLDAOUpdaterTask(String type, String access, String boxname, String pathname) {
		XMLDAOUpdaterTask updaterTask = new XMLDAOUpdaterTask(type, access, boxname, pathname);
		String[] params = new String[] {
				type,
				access,
				boxname,
				pathname
		};
		Utility.debug(3, SCHEDULE_XMLDAOUPDATERTASK_MESSAGE.format(params));
		TimerControl.getInstance().scheduleTask(new FileUpdateTimerTask(updaterTask, updateTaskConfiguration), filterViewUpdateStartdelay, filterViewUpdateRunperiod);
	}

	/**
	 * Reloads every filter box under the filter map lock and then every view box under the view
	 * map lock. After that it queues one "resync all" command and returns the accumulated report
	 * text.
	 */
	public String reloadFiltersAndViews(Vector parameters) {
		 StringBuffer messageBuffer = new StringBuffer("\nFilters and Views update report:\n");
		 synchronized (filterboxes) {
			 runReloadFiltersAndViews("filter", messageBuffer);
		 }
		 synchronized (viewboxes) {
			 runReloadFiltersAndViews("view", messageBuffer);
		 }
		 Command command = new Command("resync all");
		 commandQueue.addCommand(command);
		 return messageBuffer.toString();
	}

	/**
	 * The caller holds the lock of the map for this type. Each box is reloaded on its own, so a
	 * failure is written to the report and the loop moves on to the next box.
	 */
	private void runReloadFiltersAndViews(String type, StringBuffer messageBuffer) {
		boolean isOfTypeFilter = "filter".equals(type);
		// A copy of the key set is iterated, because load() replaces entries under the same keys
		// and a failed load removes its key from the map.
		Set boxNames = new TreeSet(isOfTypeFilter ? filterboxes.keySet() : viewboxes.keySet());
		
		// An empty map adds only the "no active" line. For example, type "view" gives "Currently
		// no active views require to be updated.".
		if(boxNames.size() > 0) {
			 for (Iterator boxNamesIterator = boxNames.iterator(); boxNamesIterator.hasNext();) {
				 String boxName = (String) boxNamesIterator.next();
				 // The old box is taken before load replaces the map entry, so it can be compared
				 // with the new one afterwards.
				 DataBox oldDataBox = (DataBox) (isOfTypeFilter ? 
					 filterboxes.get(boxName) :
					 viewboxes.get(boxName));
				 // Only the box named "global" is read from the global file. Every other name is
				 // treated as a user directory.
				 String access = "global".equals(boxName) ? "global" : "users";
				 try {
					 load(type, access, boxName, true);
					 messageBuffer.append(WAPPI_FILTERVIEW_UPDATE_MESSAGE.format(new String[] { 
							 boxName, type 
					 }));
				 } catch (Exception e) {
					 messageBuffer.append(WAPPI_FILTERVIEW_UPDATE_ERROR_MESSAGE.format(new String[] {
							 boxName, type
					 }));
					 Utility.printStackTrace(e);
				 }
				 // Runs even after a failed load. The failed load removed the map entry, so the
				 // new box is null and every entry of the old box is treated as removed.
				 updateTransientEntitiesForDataBox(oldDataBox, type, isOfTypeFilter, boxName);
			 }
		 } else {
			 messageBuffer.append(WAPPI_FILTERVIEW_UPDATE_NOACTIVE_MESSAGE.format(new String[] { 
					 type 
			 }));
		 }
	}

	/**
	 * oldDataBox must not be null, because both branches read from it. The call removes matched
	 * entries from that old box object, so the object is changed.
	 */
	private void updateTransientEntitiesForDataBox(DataBox oldDataBox, String type, boolean isOfTypeFilter, String boxname) {
		TransientEntityFactory transientEntityFactory = TransientEntityFactory.getInstance();
		if(isOfTypeFilter) {
			// update transient entity
			 FilterBox updatedFilterBox = (FilterBox)filterboxes.get(boxname);
			 FilterBox oldFilterBox = (FilterBox)oldDataBox;
			 // A null new box, left by a failed load, gives an empty array, so every old filter
			 // falls through to deletion.
			 Filter[] filters = updatedFilterBox == null ? new Filter[0] : updatedFilterBox.getFilters();
			 for (int i = 0; i < filters.length; i++) {
				 Filter filter = filters[i];
				 // The "global" box fans each filter out to every user name from UserBox. A user
				 // box only updates its own name.
				 if("global".equals(boxname)) {
					 updateGlobalTransientEntities(transientEntityFactory, isOfTypeFilter, filter);
				 } else {
					 TransientEntityFactory.updateTransientEntitiesFilter(boxname, filter);
				 }
				 // drop filters that still exist from the old box,
				 // so that only the removed ones are left there
				 Filter oldFilter = oldFilterBox.getFilter(filter.getFiltername());
				 if(oldFilter != null) {
					 oldFilterBox.removeFilter(oldFilter);
				 } 
			 }
			 // since the oldFilterBox could contain also filters that have been removed, delete their transient entities
			 Filter[] removedFilters = oldFilterBox.getFilters();
			 for (int i = 0; i < removedFilters.length; i++) {
				 Filter filter = removedFilters[i];
				 Utility.debug(3, UNREGISTER_TRANSIENT_ENTITIES_MESSAGE.format(new String[] {
						 boxname,
						 type,
						 filter.getFiltername() 
				 }));
				 if("global".equals(boxname)) {
					 deleteGlobalTransientEntities(transientEntityFactory, isOfTypeFilter, filter);
				 } else {
					 TransientEntityFactory.deleteTransientEntities(boxname, filter);
				 }
			 }
		 } else {
			 // update transient entities views
			 ViewBox updatedViewBox = (ViewBox)viewboxes.get(boxname);
			 ViewBox oldViewBox = (ViewBox)oldDataBox;
			 // Views get no update step. Only views that exist in the old box but not in the new
			 // one lose their transient entities.
			 View[] views = updatedViewBox == null ? new View[0] : updatedViewBox.getViews();
			 for (int i = 0; i < views.length; i++) {
				 // drop views that still exist from the old box
				 View oldView = oldViewBox.getView(views[i].getViewName());
				 if(oldView != null) {
					 oldViewBox.removeView(oldView);
				 } 
			 }
			 // since the oldViewBox could contain also views that have been removed, delete their transient entities
			 View[] removedViews = oldViewBox.getViews();
			 for (int i = 0; i < removedViews.length; i++) {
				 View view = removedViews[i];
				 Utility.debug(3, UNREGISTER_TRANSIENT_ENTITIES_MESSAGE.format(new String[] {
						 boxname,
						 type,
						 view.getViewName()
				 }));
				 if("global".equals(boxname)) {
					 deleteGlobalTransientEntities(transientEntityFactory, isOfTypeFilter, view);				 
				 } else {					 
					 TransientEntityFactory.deleteTransientEntities(boxname, view);
				 }
			 }				 
		 }
	}

	/**
	 * Deletes the transient entities of one global filter or view for each user name known to
	 * UserBox. The cast depends on isOfTypeFilter.
	 */
	private void deleteGlobalTransientEntities(
		TransientEntityFactory transientEntityFactory,
		boolean isOfTypeFilter, 
		Data globalData) {
		String[] userNames = UserBox.getInstance().getUserNames();
		for (int i = 0; i < userNames.length; i++) {
			if(isOfTypeFilter) {
				TransientEntityFactory.deleteTransientEntities(userNames[i], (Filter)globalData);
			} else {
				TransientEntityFactory.deleteTransientEntities(userNames[i], (View)globalData);
			}			
		}
	}

	/**
	 * Acts only for filters. View callers never reach this method, and a view would not be cast
	 * here.
	 */
	private void updateGlobalTransientEntities(
			TransientEntityFactory transientEntityFactory,
			boolean isOfTypeFilter, 
			Data globalData) {
			String[] userNames = UserBox.getInstance().getUserNames();
			for (int i = 0; i < userNames.length; i++) {
				if(isOfTypeFilter) {
					TransientEntityFactory.updateTransientEntitiesFilter(userNames[i], (Filter)globalData);
				}
			}
	
	}

    /**
     * Public entry for a first load. It passes update false, so the box file also gets a timed
     * updater task.
     */
    public void load(String type, String access, String boxname) throws IOException {
        load(type, access, boxname, false);
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and an empty rootdir means the current
     * directory. The separator added to the prefix stops "/data2" from passing as inside "/data".
     * For example, rootdir "/data/" and "/data/users/../../etc/x" resolve to "/etc/x", which is
     * rejected.
     */
    private void ensureWithinRootdir(String path) throws IOException {
        String basePath = new File(rootdir.length() == 0 ? "." : rootdir).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Path '" + path + "' is outside the data directory");
        }
    }

    public void save(String type, String access, String boxname, String xmlData) throws IOException {
        // pathname, pathnameOld and pathnameNew are shared fields on the singleton and are
        // overwritten by every save.
        synchronized (filterboxes) {
            StringBuffer sb = new StringBuffer(rootdir);

            sb.append(access);
            sb.append(File.separator);

            if (access.equals("users")) {
                sb.append(boxname);
                sb.append(File.separator);
            }

            sb.append(type + ".xml");

            // The check runs before the path is stored in the shared fields.
            ensureWithinRootdir(sb.toString());
            pathname = sb.toString();
            pathnameOld = pathname + ".old";
            pathnameNew = pathname + ".new";

            LogFile.println("XMLDAO: Saving data to '" + pathname + "'");

            File fileNew = new File(pathnameNew);
            PrintWriter writer = null;

            try {
				writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileNew), "UTF-8")));
                writer.println("<?xml version='1.0' encoding='UTF-8'?>");

                if (type.equals("filter")) {
                    FilterBox filterbox = getFilterBox(boxname);
                    writeFilterBox(filterbox, writer);
                } else if (type.equals("view")) {
                    String modifiedViewName = null;
                    // Find out whether a view has changed
                    if (xmlData != null) {
                        String tmp = "viewName=\"";
                        // The first "viewName=\"" marks the changed view. For example, "<view
                        // viewName=\"cpu\" os=\"x\">" gives "cpu". If the closing quote is
                        // missing, indexOf returns -1 and substring throws
                        // StringIndexOutOfBoundsException.
                        int idx = xmlData.indexOf(tmp);
                        if (idx!=-1) {
                            int idx1 = idx + tmp.length();
                            modifiedViewName = xmlData.substring(idx1, xmlData.indexOf("\"", idx1 ));
                        }
                    }
                    ViewBox viewbox = getViewBox(boxname);
                    writeViewBox(viewbox, writer, xmlData, modifiedViewName);
                }

                // checkError flushes and reports write errors that PrintWriter does not throw.
                // Only a complete ".new" file goes on to the rename steps.
                if (writer.checkError()) {
                    writer.close();
                    fileNew.delete();
                    throw new IOException("Saving data to '" + pathname + "'");
                }

                writer.close();
                writer = null;
            } catch (IOException e) {
                if (writer != null) {
                    writer.close();
                }

                fileNew.delete();
                throw e;
            }

            File fileOrig = new File(pathname);
            File fileOld = new File(pathnameOld);

            if (fileOrig.exists()) {
                // A leftover ".old" is deleted first, because renameTo onto an existing file
                // behaves differently across platforms.
                fileOld.delete();

                if (!fileOrig.renameTo(fileOld)) {
                    throw new IOException("Renaming '" + pathname + "' to '" + pathnameOld + "'");
                }
            }

            if (!fileNew.renameTo(fileOrig)) {
                // If the new file cannot be moved into place, the backup is renamed back so the
                // original content remains under the real name.
                if (fileOld.exists()) {
                    fileOld.renameTo(fileOrig);
                }

                throw new IOException("Renaming '" + pathnameNew + "' to '" + pathname + "'");
            }

            // After a successful swap only the final file remains. A failure in the steps above
            // can leave ".new" or ".old" files behind.
            fileOld.delete();
        }
    }

    /**
     * Writes each filter as a filter element with one attribute per line. Only the description and
     * the sql are escaped, and the other values are written as returned.
     */
    void writeFilterBox(FilterBox filterbox, PrintWriter writer) throws IOException {
            writer.print("  <filterbox");
            writer.print(" name=\"" + filterbox.getBoxname() + "\">");
            writer.println();

            Filter[] filters = filterbox.getFilters();

            if (filters != null) {
                for (int j = 0; j < filters.length; j++) {
                    writer.println("    ");
                    writer.println("    <filter");
                    writer.println("         name=\"" + filters[j].getFiltername() + "\"");

                    // replace a quote with &quot;
                    String description = filters[j].getDescription();
                    // A null description is written as an empty attribute. The sql gets no such
                    // default, and a null sql throws NullPointerException below.
                    if (description == null) {
                        description = "";
                    }
                    // Quotes in the description become &quot; so the attribute stays well-formed.
                    // Other attribute values are written as they are.
                    if (description.indexOf("\"") != -1) {
                        description = Utility.replaceString(description, "\"", "&quot;");
                    }
                    writer.println("         description=\"" + description + "\"");
                    
                    writer.println("         os=\"" + filters[j].getOs() + "\"");
                    writer.println("         mode=\"" + filters[j].getMode() + "\"");
                    writer.println("         metriclabel=\"" + filters[j].getMetriclabel() + "\"");
                    writer.println("         metricshow=\"" + filters[j].getMetricshow() + "\"");
                    writer.println("         metricof=\"" + filters[j].getMetricof() + "\"");
                    
                    // escape the symbols & < " > in the sql
                    String sql = filters[j].getSql();
                    // '&' is replaced first, so the '&' in the "&quot;" added afterwards is not
                    // escaped a second time.
                    if (sql.indexOf("&") != -1) {
                        sql = Utility.replaceString(sql, "&", Utility.escape("&"));
                    }
                    if (sql.indexOf("<") != -1) {
                        sql = Utility.replaceString(sql, "<", Utility.escape("<"));
                    }
                    if (sql.indexOf("\"") != -1) {
                        sql = Utility.replaceString(sql, "\"", "&quot;");
                    }
                    if (sql.indexOf(">") != -1) {
                        sql = Utility.replaceString(sql, ">", Utility.escape(">"));
                    }
                    writer.println("         sql=\"" + sql + "\">");
                    writer.println("    </filter>");
                }
            }

            writer.print("  ");
            writer.println("</filterbox>");
    }
    /**
     * Serializes each view in turn. The view named modifiedViewName is written as the caller's
     * xmlData, word for word, and then rebuilt in memory from that same text. Parse problems
     * become IOException, which makes save discard the ".new" file.
     */
    void writeViewBox(ViewBox viewbox, PrintWriter writer, String xmlData, String modifiedViewName) throws IOException {
            writer.print("<viewbox");
            writer.print(" name=\"" + viewbox.getBoxname() + "\">");
            View[] views = viewbox.getViews();

           if (views != null) {
                for (int j = 0; j < views.length; j++) {
                    writer.println();
                    if (modifiedViewName != null && modifiedViewName.equals(views[j].getViewName())) {
                        writer.println(xmlData);
                        // Empty the data and recreate it with the new one from xmlData using digester.
                        try {
                            // The xmlData root element must be view, because the patterns below
                            // start at "view".
                            Digester digester = new Digester();

                            // Entries are removed before parsing, so a parse failure leaves this
                            // view with no visual entries and no sort columns.
                            VisualEntry[] ves= views[j].getVisualEntrys();
                            for (int v = 0; v < ves.length; v++) {
                                views[j].removeVisualEntry(ves[v]);
                            }
                            SortColumn[] scs= views[j].getSortColumns();
                            for (int v = 0; v < scs.length; v++) {
                                views[j].removeSortColumn(scs[v]);
                            }
                            // The view is the parent object on Digester's stack for the entries
                            // the factories create.
                            digester.push(views[j]);
                            digester.setValidating(false);
                            // do not resolve external entities
                            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            digester.addFactoryCreate("view/columns/visualEntry", new VisualEntryCreationFactory(this));
                            digester.addFactoryCreate("view/sorting/sortColumn", new SortColumnCreationFactory(this));

                            digester.parse(new StringReader(xmlData));
                        } catch (SAXException sae) {
                            LogFile.println("XMLDAO: Error parsing xml data of the view " + modifiedViewName + " - " + sae.getMessage());
                            throw new IOException("Error parsing xml data of the view " + modifiedViewName);
                        } catch (ParserConfigurationException pce) {
                            LogFile.println("XMLDAO: Error parsing xml data of the view " + modifiedViewName + " - " + pce.getMessage());
                            throw new IOException("Error parsing xml data of the view " + modifiedViewName);
                        } catch (IOException ie){
                            LogFile.println("XMLDAO: Error parsing xml data of the view " + modifiedViewName + " - " + ie.getMessage());
                            throw new IOException("Error parsing xml data of the view " + modifiedViewName);
                        }
                    } else {
                        writer.println();
                        writer.print("<view");
                        writer.print(" viewName=\"" + views[j].getViewName() + "\"");
                        writer.print(" os=\"" + views[j].getOs() + "\">");

                        VisualEntry[] ves= views[j].getVisualEntrys();
                        writer.println();
                        writer.print("<columns>");
                        for (int v = 0; v < ves.length; v++) {
                            writer.println();
                            writer.print("<visualEntry fieldName=\"" + ves[v].getFieldName() + "\"");
                            // Only fieldTitle passes through encode2NumericCharacter. The other
                            // attributes are written as returned by their getters.
                            writer.print(" fieldTitle=\"" + Utility.encode2NumericCharacter(ves[v].getFieldTitle()) + "\"");
                            writer.print(" dataJustify=\"" + ves[v].getDataJustify() + "\"");
                            writer.print(" titleJustify=\"" + ves[v].getTitleJustify() + "\"");
                            writer.print(" columnWidth=\"" + ves[v].getColumnWidth() + "\"");
                            writer.print(" sequenceNumber=\"" + ves[v].getSequenceNumber() + "\" />");
                        }
                        writer.println();
                        writer.print("</columns>");
                        writer.println();
                        writer.print("<sorting>");
                        SortColumn[] scs= views[j].getSortColumns();
                        for (int s = 0; s < scs.length; s++) {
                            writer.println();
                            writer.print("<sortColumn fieldName=\"" + scs[s].getFieldName() + "\"");
                            writer.print(" order=\"" + scs[s].getOrder() + "\"");
                            writer.print(" sequenceNumber=\"" + scs[s].getSequenceNumber() + "\" />");
                        }
                        writer.println();
                        writer.print("</sorting>");
                        writer.println();
                        writer.print("</view>");
                        writer.println();
                    }
                }
            }

            writer.println("</viewbox>");
    }

    /**
     * Inner class, so it uses this DAO's maps, load and timer-related message formats.
     * getFileToUpdate gives the timer task the file it watches.
     */
    private class XMLDAOUpdaterTask implements FileUpdateTask {

		private String
			type,
			access,
			boxname,
			fileName;

		XMLDAOUpdaterTask(String type, String access, String boxname, String fileName) {
			this.type = type;
			this.access = access;
			this.boxname = boxname;
			this.fileName = fileName;
		}

		public String getFileToUpdate() {
			return fileName;
		}

		/**
		 * Filters are reloaded and their transient entities updated. Views are only reloaded. The
		 * command queue gets "resync all" only if nothing threw.
		 */
		public void updateFile() {
			boolean isOfTypeFilter = "filter".equals(type);
			String[] params = new String[]{
					fileName
			};
            Utility.debug(3, RUNNING_XMLDAOUPDATERTASK_MESSAGE.format(params));
            try {
            	if(isOfTypeFilter) {
					// The old box is read before the lock is taken and before load replaces the
					// entry. A null old box makes updateTransientEntitiesForDataBox throw, which
					// is caught below.
					FilterBox oldFilterBox = (FilterBox)filterboxes.get(boxname);
					synchronized (filterboxes) {
						load(type, access, boxname, true);
					}
					updateTransientEntitiesForDataBox(oldFilterBox, type, isOfTypeFilter, boxname);
            	} else {
					synchronized (viewboxes) {
						load(type, access, boxname, true);
					}
            	}
	            Command command = new Command("resync all");
	            commandQueue.addCommand(command);
			} catch (Exception e) {
				// Every exception is printed and swallowed here, so none propagates to the timer
				// task.
				Utility.printStackTrace(e);
			}
           Utility.debug(3, "XMLDAOUpdaterTask finished.");
		}

	}

    /**
     * Reads the data directory property itself and returns the names of subdirectories of "users".
     * File.list returns null when that directory is missing or cannot be read.
     */
    public static String[] getUsersWithDataboxes() {
        StringBuilder path = new StringBuilder(WebtopProps.getInstance().getFileProperty("data.file"));
        path.append(File.separator);
        path.append("users");
        File databoxesDir = new File(path.toString());
        
        String[] users = databoxesDir.list(
            new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return new File(dir, name).isDirectory();
                }
            }
        );
        
        return users;
    }

}
