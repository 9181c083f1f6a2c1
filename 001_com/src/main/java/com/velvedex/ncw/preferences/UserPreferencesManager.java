package com.velvedex.ncw.preferences;

import com.ibm.tivoli.ncw.configstore.StoreChangeEvent;
import com.ibm.tivoli.ncw.configstore.StoreChangeListener;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.configstore.Store;
import com.velvedex.ncw.configstore.StoreAccessGatewayException;
import com.velvedex.ncw.configstore.StoreObjectKey;
import com.velvedex.wave.utility.UserDefaultsProperties;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Manages Store access and facilitates the reading and
 * writing of user preferences to the database. 
 * <p>
 * An overview of the implementation of user preferences 
 * is as follows:
 * <ol>
 * <li> preferences are structured as a Nova </li>
 * <li> each Nova represents a user </li>
 * <li> each preference is stored as a property of the Nova </li>
 * <li> There is a Store for all users preferences, all 
 * user preferences Nova are retrieved from the same Store.
 * The Store is called ncwUserPreferences
 * </li>
 * </ol>
 *
 */
public class UserPreferencesManager implements StoreChangeListener {
	private static final String NAMESPACE = "ncwUserPreferences";
	/**
	 * The keyNames of the Store objects.
	 * Each keyName identifies the user preferences it represents.
	 */
	private List userPreferencesNames;
	/**
	 * Created when the class loads; the constructor registers a change listener and reads the
	 * store keys, so a failing store fails class loading.
	 */
	private static UserPreferencesManager instance = new UserPreferencesManager();
	/**
	 * Initialized after the instance above; the constructor does not use it, so the order does not
	 * matter yet.
	 */
	private static UserDefaultsProperties userDefProp = UserDefaultsProperties.getInstance();
	
	/**
	 * All users share this one store, and each user is one nova keyed by user name.
	 */
	private Store store = Store.getRoot(NAMESPACE);
	
    /**
     * Private constructor used for singleton design pattern.
     */
    private UserPreferencesManager() {
		// Registered before the first read so later changes to the store refresh the name list.
		store.addChangeListener(this);
		readStore();
    }
    
    
    /**
     * Gets the singleton <code>UserPreferencesManager</code> object
     */
    public static UserPreferencesManager getInstance() {
    	return UserPreferencesManager.instance;
    }
    

    /**
     * Retrieves user preferences for the specified user from the store
     *
     * @param userName the keyName of the preferences to be retrieved.
     * @return preferences retrieved from the store, or the default preferences
     *         (which are then saved) if none exist for the user.
     */
    public UserPreferences getPreferences(String userName) {
		UserPreferences userPreferences = new UserPreferences();

		Nova nova = (Nova)store.getNova(userName);
		if (nova == null) {
			// No preferences stored yet for this user
		    try {
			    // The defaults are cast to UserPreferences; anything else throws
			    // ClassCastException.
			    userPreferences = (UserPreferences)userDefProp.getDefaultUserPreferences();
				// Saving the defaults means the next call finds a stored nova for this user.
				savePreferences(userName, userPreferences);
		    } catch (UserPreferencesManagerException upme) {
		    	// If the save fails, the defaults are still returned, and the same save is tried
		    	// again on the next call.
		    	Utility.printStackTrace(upme);
		    }
		} else {
			Enumeration properties = nova.getPropertyNames();
			
			while(properties.hasMoreElements()) {
			    String propertyName = (String)properties.nextElement();
			    // Copies each property into a new object, so changes to the result are not stored
			    // until savePreferences is called.
			    userPreferences.setProperty(propertyName,nova.getAttributeValueByName(propertyName));    
			}
		}
		return userPreferences;
    }
    
    
    /**
     * Saves the specified preferences with then specified keyName.  
     * This method will overwrite any existing preferences.
     * 
     * @param userName the name to be associated with the saved preferences
     * @param preferences the preferences to be saved 
     */
    public void savePreferences(String userName, UserPreferences preferences) 
    throws UserPreferencesManagerException {
    	try {
    		// Replaces any preferences already stored under this name.
    		store.putNova(userName, preferences);
    	} catch (StoreAccessGatewayException e) {
    		throw new UserPreferencesManagerException("Error while saving preferences.", e);
    	} catch (IOException e) {
    		throw new UserPreferencesManagerException("Error while saving preferences.", e);
    	} 
    }
    

    /**
     * Deletes the preferences associated with specified name.
     * 
     * @param userName the name 
     * @throws UserPreferencesManagerException
     */
	public void deletePreferences(String userName) throws UserPreferencesManagerException {
		try {
			store.removeNova(userName);
		} catch (StoreAccessGatewayException e) {
			throw new UserPreferencesManagerException("Error while deleting preferences.", e);
		} 
	}
    
	
    /**
     * Checks whether or not preferences with the specified name exists.
     *
     * @param userName the name of the preferences to look for
     * @return <code>true</code> if preferences exist
     *         <code>false</code> if preferences do not exist
     */
	public boolean preferencesExist(String userName) {
		// Checks the store itself, not the cached list of names.
		return (store.getNova(userName) != null);
	}

	
    /**
     * This method will be called when there has been a change to the
     * state of the store we are listening to.
     * 
     * @param event A StoreChangeEvent object describing the event source
     * 		  and the store that has changed state.
     */
	public void StoreChanged(StoreChangeEvent event) {
		// redo the store contents
		readStore();
	}
    
  
	/**
	 * Retrieves all the names of the User Preferences keyNames stored in the store
	 * and keeps them as a list.
	 */
	private void readStore() {
		// Rebuilds the name list from scratch, so removed keys disappear on each change event.
		StoreObjectKey[] storeKeys = store.getStoreKeys();
		userPreferencesNames = new ArrayList();
		
		for (int i = 0; i < storeKeys.length; i++) {
			userPreferencesNames.add(storeKeys[i].getKey());
		}
	}
	
	
	public List getUserPreferencesNames() {
		// Checked only when assertions are enabled; the constructor always fills the list.
		assert userPreferencesNames != null;
		// Returns the live list, and the next store change replaces it.
		return userPreferencesNames;
	}


	public Nova getDefaultPreferences() {
		return userDefProp.getDefaultUserPreferences();
	}
	
}
