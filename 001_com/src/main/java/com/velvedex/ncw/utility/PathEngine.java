package com.velvedex.ncw.utility;

import com.velvedex.ncoweb.nova.NPathAttribute;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.NovaNavigator;
import com.velvedex.wave.utility.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Generic utility to enable any client code/type process a Nova getPropery
 * value to obtain additional Nova(s)
 */
public class PathEngine {
    /**
     * Values for the logWarn argument of the lookup methods.
     */
    public final static boolean LOG_WARN_ON = true;
    public final static boolean LOG_WARN_OFF = false;

    /**
     * getXPath checks this map, keyed by path string, before parsing a path.
     */
    Map _cachedChartXPaths = null;

    protected NovaNavigator _novaNavigator = null;
    protected String[] _xpaths = null;

    public PathEngine() {
        setCachedChartXPaths(new HashMap(89));
        setNovaNavigator(NovaNavigator.getInstance());
        // generateXPaths can be overridden, and it runs from this constructor before any subclass
        // field initialisers, so an override must not depend on subclass fields.
        setXpaths(generateXPaths());
    }

    /**
     * Accessor for derived classes to load associated XPath string values.
     * Classes should return NULL to indicate the XPath string values have NOT
     * been externalized and have been hardcoded within the class - as is the
     * case here for the default implementation.
     *
     * However, non-NULL values must be set where derived classes use variable
     * arity method arguments i.e those passed in at runtime.
     *
     * @return String[]
     */
    protected String[] generateXPaths() {

       	// warning this may return NULL to signal in code
        return null;
    }

    public String[] getXpaths() {
        return _xpaths;
    }

    public void setXpaths(String[] xpaths) {
        _xpaths = xpaths;
    }

    public NovaNavigator getNovaNavigator() {
        return _novaNavigator;
    }

    public void setNovaNavigator(NovaNavigator novaNavigator) {
        _novaNavigator = novaNavigator;
    }

    public Map getCachedChartXPaths() {
        return _cachedChartXPaths;
    }

    public void setCachedChartXPaths(Map cachedChartXPaths) {
        _cachedChartXPaths = cachedChartXPaths;
    }

    public String getStringValue(String pathString, Nova nova) {
    	return getStringValue(pathString, nova, LOG_WARN_ON);
    }

    /**
     * Returns the string form of the first match's value, or null when nothing matches, evaluation
     * throws a JaxenException, or the result is not a list of NPathAttribute.
     */
    public String getStringValue(String pathString, Nova nova, boolean logWarn) {
        String stringValue = null;
        NPathAttribute firstValue = null;
        Object value = null;
        List valueList = null;

        try {
        	value = getXPath(pathString).evaluate(nova);
        	// A non-list result fails this cast and is caught below, so the method returns null.
        	valueList = (List)value;
			if(valueList.size() < 1) {
				Utility.debug(5, "PathEngine.getStringValue(): Received zero-length list");
				return stringValue;
			}
			else if(valueList.size() > 1) {
				if(!logWarn)
					;   
				else {
					Utility.debug(5, "PathEngine.getStringValue(): Received > 1 value. Returning the first value only.");
				}
			}
			firstValue = (NPathAttribute)valueList.get(0);
            stringValue = firstValue.getValue().toString();
        }
        catch (JaxenException je) {
            Utility.printStackTrace(je);
        }
        catch (ClassCastException cce) {
            Utility.printStackTrace(cce);
        }
        return stringValue;
    }

    public Nova getNovaValue(String pathString, Nova nova) {        
        return getNovaValue(pathString, nova, LOG_WARN_ON);
    }

    /**
     * Any failure gives null, including no match (get(0) on an empty list) and a path that failed
     * to parse; logWarn only controls the debug line.
     */
    public Nova getNovaValue(String pathString, Nova nova, boolean logWarn) {
        XPath xpath = getXPath(pathString);
        Object value = null;
        Nova novaValue = null;
        try {
            value = xpath.evaluate(nova);
            novaValue = (Nova)((List)value).get(0);
        }
        catch (Throwable Th) {
            if (logWarn)
                Utility.debug(5, "XXXXXPath: " + pathString + ", nova :" + nova + (Th.getMessage()));
        }
        return novaValue;
    }
    
    public List getNovaListValues(String pathString, Nova nova) {
        return getNovaListValues(pathString, nova, LOG_WARN_ON);
    }
    
    /**
     * Returns the raw evaluation result, which is null when evaluation throws.
     */
    public List getNovaListValues(String pathString, Nova nova, boolean logWarn) {
        XPath xpath = getXPath(pathString);
        Object value = null;
        try {
            value = xpath.evaluate(nova);
        }
        catch (Throwable Th) {
            if (logWarn)
                Utility.debug(1, "XXXXX,path: " + pathString + " , nova: " + nova + Th.getMessage());
        }
        return (List)value;
    }

    /**
     * Uses a cached XPath when one exists, otherwise parses the string; returns null after logging
     * when parsing fails.
     */
    XPath getXPath(String pathString) {
        XPath path = null;        
        if ((path = (XPath)getCachedChartXPaths().get(pathString)) == null)
            try {
                path = getNovaNavigator().parseXPath(pathString);
            }
            catch (Throwable Th) {
                Utility.debug(1, "XXXXXPath: " + pathString + (Th.getMessage()));
            }
        return path;
    }
}
