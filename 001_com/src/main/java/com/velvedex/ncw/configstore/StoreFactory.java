package com.velvedex.ncw.configstore;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * This a factory that returns root Store objects, these root stores are used for accessing the config store.
 * 
 * The factory and the accompanying Store objects are an easy API on top of different backend stores.
 * 
 * Implement the StoreAccessGateway interface for your own implementation.
 * 
 * <p><table border="1" width="100%" cellspacing="0" cellpadding="0">
 *     <tr>
 *       <td><pre>
 * 
 *          //Specifying Filestore at runtime
 *          //Alternatively you can use -Dncw.configstore.gateway=com.velvedex.ncw.configstore.FilestoreAccessGateway
 *          StoreFactory.setStoreAccessGateway("com.velvedex.ncw.configstore.FilestoreAccessGateway");
 *          
 *          //Setting properties for Filestore at runtime
 *          //Alternatively you can use -Dncw.configstore.properties=foo/bar/filestore.props  
 *          Properties props = new Properties();
 *          FileInputStream fis = new FileInputStream("foo/filestore.props");
 *          props.load(fis);
 *          fis.close();
 *          StoreFactory.setGatewayProperties(props);
 *          
 *          //Put the nova object into the store.
 *          Store.getRoot("ncw").putNova("alarms", nova);
 *          
 *          //Get the nova object from the store.
 *          Nova objectFromStore = Store.getRoot("ncw").getNova("alarms");
 *       </pre></td>
 *     </tr>
 *   </table>
 */

public class StoreFactory
{
    private static StoreFactory     _instance      = null;
    private static final String GATEWAY_PROPERTY = "ncw.configstore.gateway";
    private static final String CONFIG_PROPERTY = "ncw.configstore.properties";
    private static final String DEFAULT_GATEWAY = "com.velvedex.ncw.configstore.FilestoreAccessGateway";
    private static String _gatewayClass;
    private static Properties _storeAccessProps;

    private StoreAccessGateway _storeAccess;

    /**
     * This method set the implementation to use for the StoreAccessGateway. <em>Must</em> be called before any Store objects have been retrieved 
     * from the factory.
     * The implementation class will be instantiated with the default constructor.
     * 
     * If you do not call this method, then the value of gateway property will be used, if this 
     * property is not set then the default FilestoreAccessGateway will be used. 
     *  
     * @param clazzName the fully qualified name of the class that implements
     * the StoreAccessGateway, for example "com.foo.FooAccessGateway"
     */
    public static synchronized void setStoreAccessGateway( String clazzName)
    {
        // The gateway is created once, when the factory instance is first built, so the class
        // cannot change after that.
        if (_instance == null)
        {
            _gatewayClass = clazzName;
        }
        else
        {
            throw new RuntimeException("Store access gateway already initialised.");
        }
    }

    /**
     * This method set the properties that will be used for the implementation that implements the StoreAccessGateway.
     * 
     * If you do not call this method, then the properties are loaded from the file named by the config property,
     * if this property is not set or the file does not exist then empty properties are used.
     *  
     * Can be called after getStore() has been called.
     */
    public static synchronized void setGatewayProperties( Properties props) throws StoreAccessGatewayException
    {     
        _storeAccessProps = props;
        if(_instance != null)
        {
            // New properties go straight to the live gateway, so every Store already handed out
            // sees them.
            _instance._storeAccess.setProperties(props);
        }
    }
    
    static synchronized StoreFactory getInstance()
    {
        if (_instance == null)
        {
            // The instance is built lazily under the class lock; building it creates the gateway,
            // and a failure there throws and leaves the instance null, so a later call tries
            // again.
            _instance = new StoreFactory();
        }
        return _instance;
    }

    Store getRootStore(String nameSpace)
    {
        // Each call builds a fresh root Store, and each one starts its own timer task.
        return new Store(_storeAccess, nameSpace, "/");
    }

    private StoreFactory()
    {
        createGateway();
    }
    
    private void createGateway()
    {
        // Priority is the explicitly set class, then the system property, then the filestore
        // gateway.
        String clazzName = _gatewayClass;
        if (clazzName == null)
        {
            clazzName = System.getProperty(GATEWAY_PROPERTY);
        }
        if(clazzName == null)
        {
            clazzName = DEFAULT_GATEWAY;
        }
        try
        {
            _storeAccess = (StoreAccessGateway) Class.forName(clazzName).newInstance();
            setProperties();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed creating StoreAccessGateway" + e.getMessage(), e);
        }   
    }
    
    private void setProperties() throws StoreAccessGatewayException 
    {
        // Explicitly set properties win; the file is only read when none were given, and the
        // result is kept for later.
        if(_storeAccessProps == null)
        {
            _storeAccessProps = new Properties();
            String fileName = System.getProperty(CONFIG_PROPERTY);
            if(fileName != null)
            {
                try
                { 
                    File file = new File(fileName);
                    if (file.exists())
                    {
                        // A missing file is silently skipped and an I/O failure is only printed,
                        // so the gateway then gets empty properties.
                        _storeAccessProps.load(file.toURL().openStream());
                    }       
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }    
            }
        }
        _storeAccess.setProperties(_storeAccessProps);
    }
}
