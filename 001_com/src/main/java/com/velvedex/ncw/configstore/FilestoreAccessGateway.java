/*
 * Implements the store gateway on the local file system, mapping each namespace and path to a
 * directory tree under one base directory and each object to a file named key.type inside it.
 * setProperties fixes that base and must run before any other call, because every path is resolved
 * and checked against it. Directory lookups go through getStoreDirectory and object lookups
 * through getStoreObjectFile, and checkInsideBase validates both before any read, write or delete.
 * Child stores are subdirectories, and object keys are recovered by splitting file names at their
 * last dot.
 */
package com.velvedex.ncw.configstore;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

class FilestoreAccessGateway implements StoreAccessGateway {
    /**
     * Base of every store path. It is null until setProperties runs, so checkInsideBase would fail
     * on any earlier call.
     */
    File _baseDirectory;
    static final String STORE_BASE_DIRECTORY = "/etc/webtop/configstore/";
    /**
     * Filled with namespace, path and key, in that order, when a size or timestamp is asked for an
     * object that has no file.
     */
    private static MessageFormat STOREOBJECT_DOES_NOT_EXIST = new MessageFormat("The store object {0}/{1}/{2} does not exist.");
    
    /**
     * Uses the filestore.base property when it is set, or else the default under the profile root.
     * Rejects a base that is missing or is a plain file, so later calls can assume it is an
     * existing directory.
     */
    public void setProperties(Properties props) throws StoreAccessGatewayException {
        String base = props.getProperty("filestore.base");
        if (base == null) {
            _baseDirectory = getDefaultStoreBase();
        }
        else {
            _baseDirectory = new File(base);
        }
        if (!_baseDirectory.exists() || !_baseDirectory.isDirectory()) {
            throw new StoreAccessGatewayException("FileAccessGateway failed because directory doesn't exist: " + _baseDirectory.getAbsolutePath());
        }
    }
    
    /**
     * Lists only subdirectories, which stand for child stores. A store directory that does not
     * exist gives an empty array rather than an error.
     */
    public String[] children(String nameSpace, String pathName) throws StoreAccessGatewayException {
        ArrayList results = new ArrayList();
        File store = getStoreDirectory(nameSpace, pathName, false);
        if (store.exists()) {
            File[] files = store.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    results.add(files[i].getName());
                }
            }
        }
        return (String[])(String[]) results.toArray(new String[results.size()]);
    }
    
    /**
     * Turns each plain file in the store directory into a key. Files whose names have no usable
     * dot are skipped because createStoreObjectKey returns null for them.
     */
    public StoreObjectKey[] keys(String nameSpace, String pathName) throws StoreAccessGatewayException {
        ArrayList results = new ArrayList();
        File store = getStoreDirectory(nameSpace, pathName, false);
        if (store.exists()) {
            File[] files = store.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    StoreObjectKey key = createStoreObjectKey(nameSpace, pathName, files[i].getName());
                    if (key == null) {
                        continue;
                    }
                    results.add(key);
                }
            }
        }
        return (StoreObjectKey[])(StoreObjectKey[]) results.toArray(new StoreObjectKey[results.size()]);
    }
    
    /**
     * Returns null both for a missing object and for a name that is a directory. Otherwise it
     * reads the whole file into one buffer sized from the channel and returns that buffer's
     * backing array.
     */
    public byte[] get(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException {
        File store = getStoreDirectory(nameSpace, pathName, false);
        File storeObject = checkInsideBase(getStoreObjectFile(store, key, type));
        if (!storeObject.exists() || storeObject.isDirectory()) {
            return null;
        }
        FileInputStream fileIS = null;
        FileChannel fileChannel = null;
        ByteBuffer fileData = null;
        try {
            fileIS = new FileInputStream(storeObject);
            fileChannel = fileIS.getChannel();
            // The buffer size is the file length cast to int, so it is one array that holds the
            // whole file.
            fileData = ByteBuffer.allocate((int) fileChannel.size());
            fileChannel.read(fileData);
        }
        catch (IOException ioe) {
            throw new StoreAccessGatewayException("IO error reading store object - " + storeObject.getAbsolutePath() + ":" + ioe.getMessage(), (Throwable) ioe);
        }
        finally {
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                }
                catch (IOException ex) {}
            }
            if (fileIS != null) {
                try {
                    fileIS.close();
                }
                catch (IOException ex2) {}
            }
        }
        if (fileData == null) {
            return null;
        }
        return fileData.array();
    }
    
    /**
     * Passing true to getStoreDirectory creates any missing store directories before the object
     * file is opened.
     */
    public void put(String nameSpace, String pathName, String key, String type, byte[] data) throws StoreAccessGatewayException {
        File store = getStoreDirectory(nameSpace, pathName, true);
        File storeObject = checkInsideBase(getStoreObjectFile(store, key, type));
        if (storeObject.isDirectory()) {
            throw new StoreAccessGatewayException("Store object is already directory - " + storeObject.getAbsolutePath());
        }
        FileOutputStream fileOS = null;
        FileChannel fileChannel = null;
        ByteBuffer fileData = null;
        try {
            // Opening a FileOutputStream truncates an existing object, so a put replaces its
            // contents instead of appending.
            fileOS = new FileOutputStream(storeObject);
            fileChannel = fileOS.getChannel();
            fileData = ByteBuffer.wrap(data);
            fileChannel.write(fileData);
        }
        catch (IOException ioe) {
            throw new StoreAccessGatewayException("IO error writing store object - " + storeObject.getAbsolutePath() + ":" + ioe.getMessage(), (Throwable) ioe);
        }
        finally {
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                }
                catch (IOException ex) {}
            }
            if (fileOS != null) {
                try {
                    fileOS.close();
                }
                catch (IOException ex2) {}
            }
        }
    }
    
    /**
     * Deletes depth-first: first child stores, then objects, then the now-empty directory, because
     * File.delete only removes empty directories. If the directory never existed, delete returns
     * false and the exception is thrown.
     */
    public void removeStore(String nameSpace, String pathName) throws StoreAccessGatewayException {
        File store = getStoreDirectory(nameSpace, pathName, false);
        if (store.exists()) {
            String[] stores = children(nameSpace, pathName);
            for (int i = 0; i < stores.length; i++) {
                // Child paths are built by plain concatenation, so pathName is expected to end
                // with a slash. For example "/a/" with child "b" recurses into "/a/b/".
                removeStore(nameSpace, pathName + stores[i] + "/");
            }
            StoreObjectKey[] keys = keys(nameSpace, pathName);
            for (int i = 0; i < keys.length; i++) {
                this.remove(nameSpace, pathName, keys[i].getKey(), keys[i].getType());
            }
        }
        if (!store.delete()) {
            throw new StoreAccessGatewayException("Couldn't remove store: " + store.getAbsolutePath());
        }
    }
    
    public void remove(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException {
        // Unlike get, this passes true, so the store directories are created if they are missing.
        // A missing object file is not an error.
        File store = getStoreDirectory(nameSpace, pathName, true);
        File storeObject = checkInsideBase(getStoreObjectFile(store, key, type));
        if (storeObject.exists() && !storeObject.delete()) {
            throw new StoreAccessGatewayException("Couldn't remove store object: " + storeObject.getAbsolutePath());
        }
    }
    
    /**
     * Builds the profile root followed by etc/webtop/configstore. When the profile root cannot be
     * found it only logs, and still returns a File.
     */
    private File getDefaultStoreBase() {
        String profileHome = WebtopProps.getInstance().getFileProperty("profile.root");
        if (profileHome == null) {
            LogFile.println("Unable to locate base for webtop, configuration store will be unaccessable");
        }
        String base = profileHome + "/etc/webtop/configstore/";
        File baseDir = new File(base);
        assert baseDir != null;
        return baseDir;
    }
    
    /**
     * Resolves nameSpace and then pathName under the base and validates the combined path. It
     * rejects a path that exists as a plain file, so callers always get a directory or a path that
     * does not exist yet.
     */
    private File getStoreDirectory(String nameSpace, String pathName, boolean create) throws StoreAccessGatewayException {
        File store = new File(_baseDirectory, nameSpace);
        store = checkInsideBase(new File(store, pathName));
        if (create && !store.exists()) {
            createStoreDirectory(store);
        }
        if (store.exists() && !store.isDirectory()) {
            throw new StoreAccessGatewayException("Store is not a directory - " + store.getAbsolutePath());
        }
        return store;
    }
    
    private File getStoreObjectFile(File store, String key, String type) {
        // For example key "prefs" and type "xml" give the file "prefs.xml".
        File storeObject = new File(store, key + "." + type);
        return storeObject;
    }
    
    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links. The base gets a
     * trailing separator before the prefix test so that a sibling such as "/srv/cs2" does not pass
     * for base "/srv/cs". It returns the file as given, not its canonical form.
     */
    private File checkInsideBase(File file) throws StoreAccessGatewayException {
        try {
            String base = _baseDirectory.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!path.equals(base) && !path.startsWith(prefix)) {
                throw new StoreAccessGatewayException("Store path is outside the base directory - " + file.getAbsolutePath());
            }
        }
        catch (IOException ioe) {
            throw new StoreAccessGatewayException("IO error resolving store path - " + file.getAbsolutePath() + ":" + ioe.getMessage(), (Throwable) ioe);
        }
        return file;
    }
    
    /**
     * Creates missing ancestors first by recursion, then this directory, and fails if mkdir does
     * not succeed.
     */
    private void createStoreDirectory(File store) throws StoreAccessGatewayException {
        File parent = store.getParentFile();
        if (!parent.exists()) {
            createStoreDirectory(parent);
        }
        if (!store.exists() && !store.mkdir()) {
            throw new StoreAccessGatewayException("Store directory not created - " + store.getAbsolutePath());
        }
    }
    
    private StoreObjectKey createStoreObjectKey(String nameSpace, String pathName, String fileName) {
        StoreObjectKey key = null;
        // split "name.type" at the last '.'
        int index = fileName.lastIndexOf(46);
        // A name without a dot, or ending in one, yields null. For example "a.b.xml" gives name
        // "a.b" and type "xml", and ".xml" gives an empty name with type "xml".
        if (index > -1 && index + 1 < fileName.length()) {
            String type = fileName.substring(index + 1);
            String name = fileName.substring(0, index);
            key = new StoreObjectKey(nameSpace, pathName, name, type);
        }
        return key;
    }
    
    public long lastModified(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException {
        return getCheckedStoreObjectFile(nameSpace, pathName, key, type).lastModified();
    }
    
    public long size(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException {
        return getCheckedStoreObjectFile(nameSpace, pathName, key, type).length();
    }
    
    /**
     * Shared by lastModified and size so that a missing object raises an exception instead of the
     * zero File returns for absent files.
     */
    private File getCheckedStoreObjectFile(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException {
        File store = getStoreDirectory(nameSpace, pathName, false);
        File storeObject = checkInsideBase(getStoreObjectFile(store, key, type));
        if (storeObject.exists()) {
            return storeObject;
        }
        Object[] args = { nameSpace, pathName, key };
        throw new StoreAccessGatewayException(FilestoreAccessGateway.STOREOBJECT_DOES_NOT_EXIST.format(args));
    }
}
