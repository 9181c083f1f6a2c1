package com.velvedex.ncw.applet.tools;

/**
 * Holds the applet's shared objects (the client stores) under their names.
 */
public interface SingletonManager
{
    /**
     * @return the object registered under the name, or null if there is none.
     */
    public Object getSingleton(String singletonName);

    /**
     * Registers the object under the name getSingleton later looks up.
     */
    public void registerSingleton(String singletonName, Object singleton);
}
