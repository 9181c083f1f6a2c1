package com.velvedex.wave.fvbuilder;

import com.velvedex.wave.fvbuilder.dao.XMLDAO;

import java.io.IOException;

/**
 * Abstract factory class.
 * <p />
 * This is the abstract factory class which will be used to instantiate
 * the DAO implementation classes, according to which type of DAO the
 * user wants.
 * <p />
 */
public abstract class DAO {
	
	/**
	 * The only selector value that getDAO maps to an implementation.
	 */
	public static final int XML = 1;
	
	/**
	 * Returns the user that has been loaded.
	 * <p />
	 * @return the user that has been loaded.
	 * <p/>
	 * @see WebtopUser
	 */
	public abstract WebtopUser getUser();
	
	/**
	 * Sets the user that has been loaded.
	 * <p />
	 * @param user the user to set.
	 */
	public abstract void setUser(WebtopUser user);
	
	/**
	 * Returns the array of ViewBoxes that have been loaded.
	 * <p />
	 * @return the array of ViewBoxes that have been loaded.
	 * <p />
	 * @see ViewBox
	 */
	public abstract ViewBox[] getViewBoxes();
	
	/**
	 * Returns the array of FilterBoxes that have been loaded.
	 * <p />
	 * @return the array of FilterBoxes that have been loaded.
	 * <p />
	 * @see FilterBox
	 */
	public abstract FilterBox[] getFilterBoxes();
	
	/**
	 * Removes a ViewBox from the array of ViewBoxes that have been loaded.
	 * <p />
	 * @param viewBoxToRemove the ViewBox to deselect
	 * <p />
	 * @see ViewBox
	 * 
	 */
	public abstract void removeViewBox(ViewBox viewBoxToRemove);
	
	/**
	 * Removes a FilterBox from the array of FilterBoxes that have been loaded.
	 * <p />
	 * @param filterBoxToRemove the FilterBox to deselect
	 * <p />
	 * @see FilterBox
	 * 
	 */
	public abstract void removeFilterBox(FilterBox filterBoxToRemove);
	
	/**
	 * Returns the DataBox for the field views and filters for a particular OS
	 * and table which have been loaded.
	 * <p />
	 * @param os the operating system.
	 * @param table the table.
	 * @return the requested DataBox.
	 * <p />
	 * @see DataBox
	 * 
	 */
	public abstract DataBox getDataBox(String os, String table);
	
	/** 
	 * Returns a ViewBox with a specified name for the current user,
	 * if the user has a ViewBox with that name.
	 * <p />
	 * @param viewBoxName the name of the ViewBox.
	 * @return the requested ViewBox or <code>null</code> if no such ViewBox
	 * exists for the current user.
	 */
	public abstract ViewBox getViewBox(String viewBoxName);
	
	/** 
	 * Returns a FilterBox with a specified name for the current user,
	 * if the user has a FilterBox with that name.
	 * <p />
	 * @param filterBoxName the name of the FilterBox.
	 * @return the requested FilterBox or <code>null</code> if no such filterBox
	 * exists for the current user.
	 */
	public abstract FilterBox getFilterBox(String filterBoxName);
	
	/**
	 * Saves all the user's finders.
	 * <p />
	 * @param username the name of the current user.
	 * @param comment a description of the changes made.
	 * @param os the operating system whose finders are to be saved.
	 * @param table the table the finders will belong to.
	 * <p />
	 * @exception Exception
	 */
	public abstract void save(String username, String comment, String os, String table) throws Exception;
	
	/**
	 * Loads all the user's finders.
	 * <p />
	 * @param username the name of the current user.
	 * @param os the operating system whose finders have to be loaded.
	 * @param table the table that the finders belong to.
	 * <p />
	 * @exception IOException
	 * 
	 */
	public abstract void load(String username, String os, String table) throws IOException;
	
	/**
	 * Creates and returns a viewbox
	 * <p />
	 * @param table_name a String representing the table
	 * @param os a String representing the operatingsystem
	 * @param is_global a boolean indicating if it is a global object, true if yes
	 * <p />
	 * @exception IllegalArgumentException
	 * @return a new viewbox
	 */
    public abstract ViewBox createNewViewBox(String table_name,
                                             String os,
                                             boolean is_global
                                             )throws IllegalArgumentException;
    
    /**
	 * Creates a physical file (xml) with view information
	 * <p />
     * @param finderbox_id A string representing the name of the viewbox
     * @param role A string that indicates the type, currently either 'user'
     * or 'global'
     * @param username A String representing the user who saved the finder
     * @param comment A String representing the description of the changes
	 * <p />
     * @exception IOException
	 */
    public abstract void writeNewViewBox(String finderbox_id,
                                         String role,
                                            String username,
                                            String comment)
                                                throws IOException;
    
    /**
	 * Creates and returns a filterbox
	 * <p />
	 * @param table_name a String representing the table
	 * @param os a String representing the operatingsystem
	 * @param is_global a boolean indicating if it is a global object, true if yes
	 * <p />
	 * @exception IllegalArgumentException
	 * @return a new filterbox
	 */
    public abstract FilterBox createNewFilterBox(String table_name,
                                                    String os,
                                                    boolean is_global
                                                )throws IllegalArgumentException;
    
    /**
	 * Creates a physical file (xml) with filter information
	 * <p />
     * @param finderbox_id A string representing the name of the filterbox
     * @param role A string that indicates the type, currently either 'user'
     * or 'global'
     * @param username A String representing the user who saved the finder
     * @param comment A String representing the description of the changes
	 * <p />
	 * @exception IOException
	 */
    public abstract void writeNewFilterBox(String finderbox_id,
                                                String role,
                                                String username,
                                                String comment)
                                                    throws IOException;
		
	/**
	 * Returns a concrete DAO implementation depending on what is passed
	 * in as the parameter.
	 */
	public static DAO getDAO(int whichDAO) {
		// Picks the DAO implementation by selector constant. DAO.XML yields XMLDAO.getInstance().
		switch(whichDAO) {
			case DAO.XML: return XMLDAO.getInstance();
			// Any other selector gives null, so callers must check the result before use.
			default: return null;
		}
	}
	
	/**
	 * Unlike createNewFilterBox, this variant takes no operating system argument. The box is built
	 * from the table name and the global flag alone.
	 */
	public abstract FilterBox createFilterBox(String table_name, boolean is_global)
		throws IllegalArgumentException;
	
	/**
	 * Unlike createNewViewBox, this variant takes no operating system argument. The box is built
	 * from the table name and the global flag alone.
	 */
	public abstract ViewBox createViewBox(String table_name, boolean is_global)
		throws IllegalArgumentException;
    
}
