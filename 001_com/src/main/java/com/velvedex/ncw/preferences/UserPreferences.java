package com.velvedex.ncw.preferences;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;

/**
 * Represents preferences for a user. This extends Nova. Each
 * preference is stored as a property of the nova. 
 *
 */
public class UserPreferences extends Nova {

    public static final String NOVA_TYPE = "userPreferences";

    
    /**
     * Creates a new <code>UserPreferences</code> of NOVA_TYPE.
     */
    public UserPreferences() {
    	super(NOVA_TYPE);
    }

    
    /**
     * Sets a User Preference with the specified name to the specified value.
     * 
     * @param name the name of the preference
     * @param value the value of the preference
     */
    public void setPreference(String name, String value) {
   		// Values are stored as properties of the nova.
   		setProperty(name, value);
    }

    
    /**
     * Retrieves the value of a User Preference.
     * 
     * @param name the name of the preference
     * @return the value of the preference
     * @throws UserPreferencesException
     */
    public String getPreference(String name)
    	throws UserPreferencesException 
    {
    	try {
    		// The cast assumes every stored value is a String; a non-string value throws
    		// ClassCastException.
    		return (String)getProperty(name);
    	} catch (NoSuchItemException nsie) {
    		// A missing preference becomes a UserPreferencesException, keeping the lookup failure
    		// as its cause.
    		throw new UserPreferencesException("Preference look up failed for " +
    				name + ".", nsie);
    	}
    }
    

    /**
     * Retrieves the value of a User Preference as an integer primitive.
     * 
     * @param name the name of the preference
     * @return the integer value of the preference
     * @throws UserPreferencesException
     */
    public int getIntegerPreference(String name)
			throws UserPreferencesException 
	{
		String value = getPreference(name);
		try {
			// A null or non-numeric value throws NumberFormatException, which is wrapped in a
			// UserPreferencesException.
			return Integer.parseInt(value);
    	} catch (NumberFormatException nfe) {
			throw new UserPreferencesException("Value for " +
					name + " can not be converted into an integer value.", nfe);
		}
	}
    
    
    /**
     * Retrieves the value of a User Preference as a boolean primitive.
     * 
     * @param name the name of the preference
     * @return the boolean value of the preference
     * @throws UserPreferencesException
     */
    public boolean getBooleanPreference(String name)
			throws UserPreferencesException 
	{
		String value = getPreference(name);
		// Any value other than "true", ignoring case, gives false, including null.
		return Boolean.parseBoolean(value);
	}

}
