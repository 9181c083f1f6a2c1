package com.velvedex.ncw.configstore;

import com.velvedex.ncoweb.nova.Nova;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * This interface represents a store or grouping of objects, stores can contain other stores and objects.
 * 
 * In a Store  you can put Nova, Properties and text objects.
 * 
 * <table border="1" width="100%" cellspacing="0" cellpadding="0">
 *     <tr>
 *       <td><strong>Store</strong></td>
 *     </tr>
 *     <tr>
 *       <td><pre>
 * 
 *          //Put the nova object into the store.
 *          Store.getRoot("namespace").putNova("alarms", nova);
 *          
 *          //Remove an object from the store.
 *          Store.getRoot("namespace").removeNova("alarms");
 *          
 *          //Get the nova object from the store.
 *          Nova objectFromStore = Store.getRoot("namespace").getNova("alarms");
 *          
 *          //Get iterator for the results of an xpath query on the store.
 *          Iterator iter = Store.getRoot("namespace").query(xPathQuery);
 *          
 *          //Register a change listener, the alarmListener will be notified when objects in the store change.
 *          Store.getRoot("namespace").addChangeListener(alarmListener);
 * 
 *       </pre></td>
 *     </tr>
 *   </table>
 */

public interface StoreIfc
{
    //Name operations
    String getName();

    //Object operations
    String getText(String key);

    /**
     * These getters return null both when nothing is stored for the key and when it cannot be
     * read.
     */
    Properties getProperties(String key);

    Nova getNova(String key);

    /**
     * Put replaces any object of the same type under the key.
     */
    void putProperties(String key, Properties props) throws StoreAccessGatewayException, IOException;

    void putNova(String key, Nova nova) throws StoreAccessGatewayException, IOException;

    //Remove operations
    void removeProperties(String key) throws StoreAccessGatewayException;

    void removeNova(String key) throws StoreAccessGatewayException;

    /**
     * Removes this store and everything beneath it in the backend.
     */
    void remove() throws StoreAccessGatewayException;

    //Query operations
    Iterator query(String xPathQuery);

    //Store operations
    StoreIfc getStore(String pathName);

    /**
     * Returns an empty array, never null, when the children cannot be listed.
     */
    String[] getChildrenNames();

    StoreIfc[] getStores();

    //Objects and key operations
    StoreObjectKey[] getStoreKeys();

    StoreObject[] getStoreObjects();

}
