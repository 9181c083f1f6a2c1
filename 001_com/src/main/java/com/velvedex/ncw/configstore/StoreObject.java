/*
 * Wraps one store key together with the store that holds it, so a key listing can be turned into
 * values on demand. The name, type, namespace and path all come from the key, and getValue asks
 * the store for the object.
 */
package com.velvedex.ncw.configstore;

/**
 * Represents a object in the ConfigStore
 */

public class StoreObject
{
    private StoreIfc _store;
    private StoreObjectKey _key;

    StoreObject(StoreIfc store, StoreObjectKey key)
    {
        _store = store;
        _key = key;
    }

    public String getKey()
    {
        return _key.getKey();
    }

    public String getType()
    {
        return _key.getType();
    }

    public String getNameSpace()
    {
        return _key.getNameSpace();
    }

    public String getPathName()
    {
        return _key.getPathName();
    }

    /**
     * Picks the store getter by type: "nova" gives a Nova, "properties" gives Properties and "txt"
     * gives a String. Any other type gives null, as does a getter that finds nothing. The store is
     * asked again on each call.
     */
    public Object getValue()
    {
        if (getType().equals(Store.TYPE_NOVA))
        {
            return _store.getNova(getKey());
        }
        else if (getType().equals(Store.TYPE_PROPERTIES))
        {
            return _store.getProperties(getKey());
        }
        else if (getType().equals(Store.TYPE_TEXT))
        {
            return _store.getText(getKey());
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "StoreObject: " + ",namespace=" + getNameSpace() + ",pathName=" + getPathName() + ",key=" + getKey()
               + "type=" + getType();
    }
}
