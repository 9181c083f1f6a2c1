package com.velvedex.ncw.configstore;

/**
 * Names one object in the config store: its namespace, the path of its store, its key and its
 * type (Store.TYPE_NOVA, TYPE_PROPERTIES or TYPE_TEXT).
 */
public class StoreObjectKey
{
    private String _nameSpace;
    private String _pathName;
    private String _key;
    private String _type;

    /**
     * There are no setters, so a key keeps its parts. With no equals or hashCode of its own, keys
     * with equal parts are still different map keys.
     */
    public StoreObjectKey(String nameSpace, String pathName, String key, String type)
    {
        _nameSpace = nameSpace;
        _pathName = pathName;
        _key = key;
        _type = type;
    }

    public String getNameSpace()
    {
        return _nameSpace;
    }

    public String getPathName()
    {
        return _pathName;
    }

    public String getKey()
    {
        return _key;
    }

    public String getType()
    {
        return _type;
    }
}
