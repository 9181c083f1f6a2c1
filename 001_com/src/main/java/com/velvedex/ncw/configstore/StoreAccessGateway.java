package com.velvedex.ncw.configstore;

import java.util.Properties;

/**
 * Interface to backend gateway implementations. 
 */
interface StoreAccessGateway
{
    /**
     * Parameters for backend. Called when the gateway is created by the StoreFactory
     * and when the gateway properties are set on the factory.
     * 
     * @param props the initialization properties
     */
    void setProperties(Properties props) throws StoreAccessGatewayException;
    /**
     * Returns the keys of all objects contained in the directory.
     * 
     * @param nameSpace the nameSpace , for Store.getRoot(nameSpace)
     * @param pathName the path , for Store.getRoot(nameSpace).getStore(pathName).
     * @return a list of objects contained in the directory.
     */
    StoreObjectKey[] keys(String nameSpace, String pathName) throws StoreAccessGatewayException;

    /**
     * Returns the names of all directories contained in the directory.
     * 
     * @param nameSpace the nameSpace , for Store.getRoot(nameSpace)
     * @param pathName the path , for Store.getRoot(nameSpace).getStore(pathName).
     * @return a list of paths contained in the directory.
     */
    String[] children(String nameSpace, String pathName) throws StoreAccessGatewayException;

    /**
     * Stores the data for the passed nameSpace, pathName and key.
     * Directories are created if they do not exist.
     * Overwrites the existing object if necessary.
     * 
     * @param nameSpace the nameSpace
     * @param pathName the pathName
     * @param key any valid unique string
     * @param type the type of data associated with the key
     * @param data the data to be stored
     */
    void put(String nameSpace, String pathName, String key, String type, byte[] data) throws StoreAccessGatewayException;

    /**
     * Returns the data for the passed nameSpace, path and key.
     * If no data is associated with the passed key in this path, null is returned.
     * 
     * @param nameSpace the nameSpace
     * @param pathName the pathName
     * @param key the key
     * @param type the type of data associated with the key
     */
    byte[] get(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException;

    /**
     * Removes the directory and everything it contains.
     * 
     * @param nameSpace the nameSpace
     * @param pathName the pathName of the directory to remove
     */
    void removeStore(String nameSpace, String pathName) throws StoreAccessGatewayException;

    /**
     * Removes the data for the passed nameSpace, path and key.
     * If no data is associated with the passed key in this path, then nothing is done.
     * 
     * @param nameSpace the nameSpace
     * @param pathName the pathName
     * @param key the key
     * @param type the type of data associated with the key
     */
    void remove(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException;
    
    /**
     * Returns when the passed nameSpace, path and key was last modified.
     * 
     * @param nameSpace the nameSpace
     * @param pathName the pathName
     * @param key the key
     * @param type the type of data associated with the key
     */
    long lastModified(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException;
    
 }
