package com.velvedex.ncw.configstore;

import com.ibm.tivoli.ncw.configstore.StoreChangeEvent;
import com.ibm.tivoli.ncw.configstore.StoreChangeListener;
import com.ibm.tivoli.ncw.utility.TimerControl;
import com.ibm.tivoli.ncw.utility.TimerControlTask;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.Parser;
import com.velvedex.ncoweb.nova.Storer;
import com.velvedex.ncoweb.nova.UnknownFormatException;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.lang.StringUtils;

/**
 * This class represents a store. A store is a grouping of objects, stores can contain other stores and objects.
 * 
 * In a Store  you can put Nova, Properties and text objects.
 * 
 * See StoreIfc for a description of Store usage
 * 
 */

public class Store implements TimerControlTask, StoreIfc
{
    //Object types supported
    public static final String TYPE_PROPERTIES = "properties";
    public static final String TYPE_TEXT = "txt";
    public static final String TYPE_NOVA = "nova";

    //Change monitoring cache keys
    public static final String STORE_OBJECT_LAST_MODIFIED_KEY = "STORE_OBJECT_LAST_MODIFIED";
    public static final String STORE_OBJECT_SIZE_KEY = "STORE_OBJECT_SIZE";

    /**
     * All store objects share this gateway; every read, write and timestamp goes through it with
     * the namespace and path below.
     */
    private StoreAccessGateway _storeAccess;
    private String _nameSpace;
    /**
     * Always ends with '/' once set by massagePath, e.g. "/" or "/a/b/", so equals() in getStore
     * compares normalised paths.
     */
    private String _pathName;
    private String _name;
    
    //Reference to the cache used for change monitoring
    private Map<String, Map> changeMonitorCache = Collections.EMPTY_MAP;
    
    //List of change listeners monitoring changes in this store
    private List<StoreChangeListener> changeListeners;
    
    //Child stores already created by getStore, keyed by full path
    private final Map<String, Store> childStores = new HashMap<String, Store>();
    
    //Timer config for execute method.
    private MessageFormat CONFIG_KEY_TIMER_STARTDELAY = new MessageFormat("timedtasks.{0}.startdelay");
    private MessageFormat CONFIG_KEY_TIMER_RUNPERIOD = new MessageFormat("timedtasks.{0}.runperiod");

    /**
     * This method returns a new root Store object.
     * 
     * This Store has namespace, 'nameSpace'
     *     has path, '/'
     * @param nameSpace the namespace for the Store to be returned
     * @return a Store object
     */ 
    public static Store getRoot(String nameSpace)
    {
        return StoreFactory.getInstance().getRootStore(nameSpace);
    }

    /**
     * This method returns a Store object for the passed namespace and path.
     * @param nameSpace the namespace for the Store to be returned
     * @param pathName the path for the Store to be returned e.g. /parent/child
     * @return a Store object
     */ 
    public static StoreIfc getStore(String nameSpace, String pathName)
    {
        return getRoot(nameSpace).getStore(pathName);
    }

    /**
     * This method returns the name of this Store
     * A Store's name is the last name in the path or, if it is the root store, the empty string
     * getStore("namespace", "/").getName() = ''
     * getStore("namespace", "/a").getName() = 'a'
     * getStore("namespace", "/b/c").getName() = 'c'
     */
    public String getName()
    {
        // The name is worked out lazily; two threads may both compute it, but they reach the same
        // value, so the race is harmless.
        if(_name == null)
        {
            String tmp = "";
            // Tokenizing drops empty tokens, so "/" yields no tokens and the name stays "", and
            // "/b/c/" yields "c".
            StringTokenizer st = new StringTokenizer(_pathName, "/");
            while(st.hasMoreTokens())
            {
                tmp = st.nextToken();
            }
            synchronized(this)
            {
                _name = tmp;
            }
        }
        return _name;
    }
    
    /**
     * This method returns a store object with the passed key
     * @param key String  the key of the object to be returned.
     * @return This method return a String or null if no object exists for the passed key or it cannot be read.
     */
    public String getText(String key)
    {
        String text = null;
        try
        {
            byte[] data = _storeAccess.get(_nameSpace, _pathName, key, TYPE_TEXT);
            if(data != null)
            {
               // The same charset property is used by getNova and putNova, so text written under
               // one encoding must be read back under it.
               String charset = WebtopProps.getInstance().getProperty("file.encoding.charset");
               text = new String(data, charset);
            }
        }
        catch(StoreAccessGatewayException sage)
        {
            Utility.printStackTrace(sage);
        }
        catch(UnsupportedEncodingException uee)
        {
            Utility.printStackTrace(uee);
        }
        return text;
    }

    /**
     * This method returns a store object with the passed key
     * @param key String  the key of the object to be returned.
     * @return This method return a Properties object or null if no object exists for the passed key or it cannot be read.
     */
    public Properties getProperties(String key)
    {
        // Every failure is logged and turned into null, so callers cannot tell a missing key from
        // an unreadable one.
        Properties props = null;
        try
        {
            byte[] data = _storeAccess.get(_nameSpace, _pathName, key, TYPE_PROPERTIES);
            if(data != null)
            {
               Properties p = new Properties();
               // Properties.load reads the bytes as ISO 8859-1, matching what Properties.store
               // writes in putProperties.
               p.load(new ByteArrayInputStream(data));
               props = p;
            }
        }
        catch(StoreAccessGatewayException sage)
        {
            Utility.printStackTrace(sage);
        }
        catch(IOException ioe)
        {
            Utility.printStackTrace(ioe);
        }
        return props;
    }

    /**
     * This method returns a store object with the passed key
     * @param key String  the key of the object to be returned.
     * @return This method return a Nova object or null if no object exists for the passed key or it cannot be parsed.
     */
    public Nova getNova(String key)
    {
        Nova nova = null;
        try
        {
            byte[] data = _storeAccess.get(_nameSpace, _pathName, key, TYPE_NOVA);
            if(data != null)
            {
               String charset = WebtopProps.getInstance().getProperty("file.encoding.charset");
               ByteArrayInputStream instream = new ByteArrayInputStream(data);
               InputStreamReader reader = new InputStreamReader(instream, charset);
               Parser p = new Parser();
               nova = p.parseReader(reader);
            }
        }
        catch(StoreAccessGatewayException sage)
        {
            Utility.printStackTrace(sage);
        }
        catch(UnknownFormatException ufe)
        {
            Utility.printStackTrace(ufe);
        }
        catch(ParseException pe)
        {
            Utility.printStackTrace(pe);
        }
        catch(UnsupportedEncodingException uee)
        {
            Utility.printStackTrace(uee);
        }
        return nova;
    }

    /**
     * This method puts the passed Properties object into the store.
     * A second call to getProperties(key) will return this object.
     * 
     * <p>Any object associated with the passed key will be replaced.
     * 
     * @param key the key to associate with the object
     * @param props the properties object to be stored
     */ 
     public void putProperties(String key, Properties props) throws StoreAccessGatewayException, IOException
     {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         // The key appears in the header comment of the stored bytes only; it has no effect on
         // what is loaded back.
         props.store(out, " Config Store File - "+key);         
         _storeAccess.put(_nameSpace, _pathName, key, TYPE_PROPERTIES, out.toByteArray());
         
         // update the change monitoring cache
         Map<String, Long> storeData = getStoreObjectDataToMonitor(key, TYPE_PROPERTIES);
         synchronized(changeMonitorCache)
         {
             changeMonitorCache.put(key, storeData);
         }
     }
     
    /**
     * This method puts the passed Nova object into the store.
     * A second call to getNova(key) will return this object.
     * 
     * <p>Any object associated with the passed key will be replaced.
     * 
     * @param key the key to associate with the object
     * @param nova the Nova object to be stored
     */ 
     public void putNova(String key, Nova nova) throws StoreAccessGatewayException, IOException
     {
         try
         {
             String charset = WebtopProps.getInstance().getProperty("file.encoding.charset");
             Storer s = new Storer();
             String novaString = s.storeString(nova);
             ByteArrayOutputStream out = new ByteArrayOutputStream();
             // Encoding must use the same charset that getNova uses to decode, or the round trip
             // corrupts non-ASCII text.
             out.write(novaString.getBytes(charset));
             _storeAccess.put(_nameSpace, _pathName, key, TYPE_NOVA, out.toByteArray());

             // update the change monitoring cache
             Map<String, Long> storeData = getStoreObjectDataToMonitor(key, TYPE_NOVA);
             synchronized(changeMonitorCache)
             {
                 changeMonitorCache.put(key, storeData);
             }
         }
         catch(UnknownFormatException ufe)
         {
            // A format failure is only logged, so the call returns normally and nothing is
            // written.
            Utility.printStackTrace(ufe);
         }
     }
     
    /**
     * This method removes the Properties object with the passed key from the store
     * @param key String  the key of the object to be removed.
     */
     public void removeProperties(String key) throws StoreAccessGatewayException
     {
         _storeAccess.remove(_nameSpace, _pathName, key, TYPE_PROPERTIES);

         // update the change monitoring cache
         synchronized(changeMonitorCache)
         {
             // The cache is keyed by key alone, not by type, so removing either type drops the
             // entry for that key.
             changeMonitorCache.remove(key);
         }
     }
     
    /**
     * This method removes the Nova object with the passed key from the store
     * @param key String  the key of the object to be removed.
     */
     public void removeNova(String key) throws StoreAccessGatewayException
     {
         _storeAccess.remove(_nameSpace, _pathName, key, TYPE_NOVA);

         // update the change monitoring cache
         synchronized(changeMonitorCache)
         {
             changeMonitorCache.remove(key);
         }
     }
     
    /**
     * Removes this store and all children
     */ 
     public void remove() throws StoreAccessGatewayException
     {
         _storeAccess.removeStore(_nameSpace, _pathName);
         // Replacing the list drops every registered listener, so none is told about the removal.
         changeListeners = new ArrayList<StoreChangeListener>();
         
         // update the change monitoring cache
         synchronized(changeMonitorCache)
         {
             // Assigning a new map while holding the old one's lock means another thread can enter
             // a block on the new map at the same time.
             changeMonitorCache = new HashMap<String, Map>();
         }
     }

    /**
     * This method applies the passed xpath query to this store
     * @param xPathQuery the xpath query to be applied
     */
     public Iterator query(String xPathQuery)
     {
        // JXPath walks this store as a bean, so getStores, getStoreObjects and their values are
        // what the query can reach.
        JXPathContext context = JXPathContext.newContext(this);
        return context.iterate(xPathQuery);
     }

    /**
     * This method returns a store object with the passed path.
     * Returns this store if the path resolves to this store.
     * @param pathName the relative path (relative to this store) of the store to be returned
     * @return a Store object
     */ 
    public Store getStore(String pathName)
    {
        String fullPath = massagePath(pathName);
        // An empty or "/" path resolves to this store; any other path returns the child Store for
        // that path, created once, which schedules its own timer task.
        if(fullPath.equals(_pathName))
        {
            return this;
        }
        synchronized(childStores)
        {
            Store child = childStores.get(fullPath);
            if(child == null)
            {
                child = new Store(_storeAccess, _nameSpace, fullPath);
                childStores.put(fullPath, child);
            }
            return child;
        }
    }

    /**
     * This method returns the names of the stores contained in this store
     * @return the names of any stores contained in this store
     */ 
        public String[] getChildrenNames()
        {
        String[] names = null;
        try
            {
                names = _storeAccess.children(_nameSpace, _pathName);
            }
        catch(Exception e)
            {
                Utility.printStackTrace(e);
                // Any failure yields an empty array, so getStores never sees null.
                names = new String[0];
            }
        return names;
        }

     /**
     * This method returns the stores contained in this store
     * @return any stores contained in this store
     */ 
     public StoreIfc[] getStores()
     {
         String[] children = getChildrenNames();
         StoreIfc[] stores = new Store[children.length];
         for(int i = 0; i < children.length; i++)
         {
             stores[i] = getStore(children[i]);
         }
         return stores;
     }


     /**
     * This method returns the keys for the objects in this store
     * @return the keys for the objects contained in this store
     */ 
     public StoreObjectKey[] getStoreKeys()
     {
         StoreObjectKey[] keys = null;
         try
         {
            keys = _storeAccess.keys(_nameSpace, _pathName);
         }
         catch(Exception e)
         {
             // Any failure, including a gateway error, is swallowed here and gives an empty key
             // list.
             keys = new StoreObjectKey[0];
         }
         return keys;
     }


     /**
     * This method returns the objects in this store
     * @return the objects contained in this store
     */ 
     public StoreObject[] getStoreObjects()
     {
         StoreObjectKey[] keys = getStoreKeys();
         StoreObject[] objects = new StoreObject[keys.length];
         for(int i = 0; i < keys.length; i++)
         {
            // Values are not read here; each StoreObject fetches its value from this store on
            // demand.
            objects[i] = new StoreObject(this, keys[i]);
         }
         return objects;
     }

    
    //Constructor
    Store(StoreAccessGateway storeAccess, String nameSpace, String pathName)
    {
        // initialize the list of change listeners
        changeListeners = new ArrayList<StoreChangeListener>();
        
        //Setup
        _storeAccess = storeAccess;
        _nameSpace = nameSpace;
        // Because _pathName is still null here, massagePath starts from "/", so the path is
        // normalised as an absolute one, e.g. "a\\b" becomes "/a/b/".
        _pathName = massagePath(pathName);
                
        // initialize the change monitoring cache
        changeMonitorCache = generateChangeMonitorCache();
        
        // initialize change listener timer
        WebtopProps props = WebtopProps.getInstance();
        String startDelayProp = props.getProperty(CONFIG_KEY_TIMER_STARTDELAY.format(new Object[] {nameSpace}));
        // The default properties must be present and numeric; a missing or bad value makes
        // parseLong throw and the Store cannot be built.
        long startDelay = Long.parseLong(props.getProperty("timedtasks.default.startdelay"));
        if (!StringUtils.isEmpty(startDelayProp))
        {
            startDelay = Long.parseLong(startDelayProp);
        }
        String runPeriodProp = props.getProperty(CONFIG_KEY_TIMER_RUNPERIOD.format(new Object[] {nameSpace}));
        long runPeriod = Long.parseLong(props.getProperty("timedtasks.default.runperiod"));
        if (!StringUtils.isEmpty(runPeriodProp))
        {
            runPeriod = Long.parseLong(runPeriodProp);
        }
        // Every Store instance registers a task, and test always returns true, so the task is
        // never cancelled.
        TimerControl.getInstance().scheduleTask(this, startDelay, runPeriod);
    }
    
    // Appends the tokens of the passed path to the current path, each followed by '/'
    private String massagePath(String pathName)
    {
        String currentPath = _pathName != null?_pathName:"/";
        StringBuffer sb = new StringBuffer(currentPath);
        // Both '/' and '\\' separate tokens, and empty segments vanish: with current path "/a/",
        // the input "b//c" gives "/a/b/c/".
        StringTokenizer st = new StringTokenizer(pathName, "/\\");
        while(st.hasMoreTokens())
        {
        sb.append(st.nextToken());
        sb.append("/");
        }
        return sb.toString();
    }

    /**
     * Generates the current state of this Store for the change monitoring cache.
     */ 
    private Map<String, Map> generateChangeMonitorCache()
    {
        Map<String, Map> updateCache = new HashMap<String, Map>();
        try
        {
            // getStoreKeys already swallows errors, so a gateway failure here yields an empty
            // cache, not an exception.
            StoreObjectKey[] keys = getStoreKeys();
            for (int i = 0; i < keys.length; i++)
            {
                 //Add a new entry
                 Map<String, Long> storeData = getStoreObjectDataToMonitor(keys[i].getKey(), keys[i].getType());
                 updateCache.put(keys[i].getKey(), storeData);
            }
        }
        catch(StoreAccessGatewayException sage)
        {
            Utility.printStackTrace(sage);
        }
        return updateCache;
    }

    /**
     * Get the store object data that is relevant for change monitoring:
     * the last modified time for every gateway and the size for the filestore gateway.
     */ 
    private Map<String, Long> getStoreObjectDataToMonitor(String key, String type) throws StoreAccessGatewayException
    {
        Map<String, Long> storeData = new HashMap<String, Long>();
        
        // last modified must exist for all store access gateway implementations
        long lastModified = _storeAccess.lastModified(_nameSpace, _pathName, key, type);
        storeData.put(STORE_OBJECT_LAST_MODIFIED_KEY, new Long(lastModified));
        
        // do filestore gateway specific operations
        if (_storeAccess instanceof FilestoreAccessGateway)
        {
            FilestoreAccessGateway filestoreAccessGateway = (FilestoreAccessGateway) _storeAccess;
            
            // Size is recorded only for the filestore gateway, because the last-modified time
            // alone may miss changes there.
            long size = filestoreAccessGateway.size(_nameSpace, _pathName, key, type);
            storeData.put(STORE_OBJECT_SIZE_KEY, new Long(size));
        }
        
        return storeData;
    }

    /**
     * Adds a new StoreChangeListener. The listener will be notified of changes to objects in this store.
     * 
     * The check interval is read from the properties timedtasks.nameSpace.startdelay and
     * timedtasks.nameSpace.runperiod, falling back to timedtasks.default.startdelay and
     * timedtasks.default.runperiod.
     */
    public void addChangeListener(StoreChangeListener listener)
    {
        changeListeners.add(listener);
    }
    /**
     * Removes a StoreChangeListener.
     */
    public void removeChangeListener(StoreChangeListener listener)
    {
        if(changeListeners != null)
        {
            changeListeners.remove(listener);
        }
    }

    /**
     * Called by TimerControl, 
     * @see com.ibm.tivoli.ncw.utility.TimerControlTask
    */
    public void execute()
    {
        // The snapshot is taken outside the lock, so a concurrent put may be overwritten by an
        // older snapshot and trigger a notification.
        Map<String, Map> tmpCache = generateChangeMonitorCache();
        
        Utility.debug(3, "Start execution for config store timer task "+_nameSpace);
        synchronized(changeMonitorCache)
        {
            // Map equality compares every key with its timestamp and size, so any add, remove or
            // change fires one event for the whole store.
            if(!changeMonitorCache.equals(tmpCache))
            {
                //Make the tmp cache the new cache
                changeMonitorCache = tmpCache;
                StoreChangeEvent changeEvent = new StoreChangeEvent(this, _nameSpace);
                for (int i = 0; i < changeListeners.size(); i++)
                {
                    StoreChangeListener scl = changeListeners.get(i);
                    // Listeners run on the timer thread while the cache lock is held; a slow
                    // listener delays puts and removes on this store.
                    scl.StoreChanged(changeEvent);
                }
            }
        }
        Utility.debug(3, "Finished execution for config store timer task "+_nameSpace);
    }
    
    /**
     * Called by TimerControl to test if the TimerControlTask should be canceled.
     * @return always true
     * @see com.ibm.tivoli.ncw.utility.TimerControlTask
     */
    public boolean test()
    {
        return true;
    }
}
