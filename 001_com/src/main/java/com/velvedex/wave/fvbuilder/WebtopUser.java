package com.velvedex.wave.fvbuilder;

import com.ibm.tivoli.ncw.jsp.beans.UserBean;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.fvbuilder.dao.XMLDAO;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts.util.LabelValueBean;

/**
 * Subclass of the UserBean to provide some webtop specific services.
 */
public final class WebtopUser extends UserBean
{
    //----------------------------------------
    // Constructors
    //----------------------------------------
    
    /**
     * Creates a new WebtopUser object.
     */
    public WebtopUser()
    {}

    /**
     * Creates a new WebtopUser object.
     * 
     * @param username
     *                the username for this user
     */
    public WebtopUser(String username)
    {
        super(username);
    }
    
	//----------------------------------------
	// Instance Variables
	//----------------------------------------
	
	/**
	 * The user global filter
	 */
	private String userGlobalFilter = "";
	
	
	/**
	 * The user global view
	 */
	private String userGlobalView = "";
    
    //----------------------------------------
    // Instance Methods
    //----------------------------------------
    
    public List getFiltertypes()
    {
    	List filtertypes = new ArrayList();
    	// Labels are translated into the user's locale, with the English text as the fallback. The
    	// value of each bean stays the fixed English key or username.
    	NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(getLocale(), "filterviewbuilder");
    	
    	// add the "My filter" list to the return list
    	String myFilter = translator.str("filter.type.user", "My Filters");
    	filtertypes.add(new LabelValueBean(myFilter, "My Filters"));
    	
    	// add the "Global filters" list to the return list
    	String globalFilter = translator.str("filter.type.global", "Global Filters");
    	filtertypes.add(new LabelValueBean(globalFilter, "Global Filters"));
    	
    	// if the user is admin add filters for users
    	if (getRole().equals("admin"))
    	{
    		String [] users = getUsersWithDataboxes();
    		for(int i = 0; i < users.length; i++)
    		{
    			// Skips the current admin, whose own filters are already listed as "My Filters".
    			if (getUsername().equals(users[i]) == false)
    			{// exclude the admin user as their own box has already been added as (My filter)
    				
    				// create the label for this filter box
    				String otherUserFilter = translator.format("filter.type.otheruser", "{0}''s Filters", new Object[] {users[i]});
    				

					// A failure to load one user's box is logged and that user is skipped, so the
					// rest of the list is still built.
					try
					{
						// only add user if they have some filters
						FilterBox filterBox = (FilterBox)Utility.loadDatabox( users[i], users[i], "filter");
						// Users whose box is missing or has no filters are omitted. The bean value
						// is the bare username, which tells these entries apart from the two fixed
						// types.
						if (filterBox != null && filterBox.getFilters() != null && filterBox.getFilters().length > 0)
							filtertypes.add(new LabelValueBean( otherUserFilter, users[i]));
					}
					catch (IOException ioe)
					{
						// log the exception and carry on
						LogFile.println(ioe);
					}
    			}
    		}
    	}    	
    	
    	return filtertypes;   
    }
    
    public List getViewtypes()
    {
    	List viewtypes = new ArrayList();
    	NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(getLocale(), "filterviewbuilder");
    	
    	// add the "My views" list to the return list
    	String myView = translator.str("view.type.user", "My Views");
    	viewtypes.add(new LabelValueBean(myView, "My Views" ));

    	// add the "Global views" list to the return list
    	String globalView = translator.str("view.type.global", "Global Views");
    	viewtypes.add(new LabelValueBean(globalView, "Global Views" ));
    	
    	// if the user is admin add views for users
    	if (getRole().equals("admin"))
    	{
    		String [] users = getUsersWithDataboxes();
    		for(int i = 0; i < users.length; i++)
    		{
    			if (getUsername().equals(users[i]) == false)
    			{// exclude the admin user as their own box has already been added as (My views)
    				
    				// create the label for this view box
    				String otherUserView = translator.format("view.type.otheruser", "{0}''s Views", new Object[] {users[i]}); 
    								
					try
					{
						// only add user if they have views
						ViewBox viewbox = (ViewBox)Utility.loadDatabox( users[i], users[i], "view");
						if (viewbox != null && viewbox.getViews() != null && viewbox.getViews().length > 0)
							viewtypes.add(new LabelValueBean( otherUserView, users[i]));
					}
					catch (IOException ioe)
					{
						// log the exception and carry on
						LogFile.println(ioe);
					}
    			}
    		}
    	}    	
    	
    	return viewtypes;
    	
    }
    
	/**
	 * Return a sorted list of users
	 * @return An array of user names.
	 */
	public String[] getUsers()
	{
		String [] result = UserBox.getInstance().getUserNames();
        // Sorts in place using the user's locale, so the array returned by UserBox is reordered.
        Utility.sortI18NStringArray( result, getLocale() );
		return result;
	}   
	
	private String [] getUsersWithDataboxes()
	{
		// Sorted by locale so the per-user entries in the type lists appear in alphabetical order.
		String [] users = XMLDAO.getUsersWithDataboxes();
	    Utility.sortI18NStringArray( users, getLocale() );
		return users;
	}	

	/**
	 * Returns all acls.
	 * 
	 * @return String[] an array of acl names.
	 */
	public String[] getAcls()
	{
		return Utility.sortStringArray(ACLManager.getInstance().getAcls(), getLocale() );
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("WebtopUser[username=");
		sb.append(getUsername());
		sb.append(", role=");
		sb.append(getRole());
		sb.append(", locale=");
		sb.append(getLocale());
		sb.append("]");
		return sb.toString();
	}

	public String getUserGlobalFilter()
	{
		return userGlobalFilter;
	}

	public void setUserGlobalFilter(String string)
	{
		userGlobalFilter = string;
	}

	public String getUserGlobalView()
	{
		return userGlobalView;
	}

	public void setUserGlobalView(String string)
	{
		userGlobalView = string;
	}
}
