/*
 * Opens the filter builder for the signed-in user. It makes sure a "user" session attribute exists
 * and checks the user's filter-builder access property. If access is granted, it loads the user's
 * filter box through the DAO and stores it in the session as "filterbox". If a filter name is
 * given, that filter is also stored as "filter"; any previous "filter" is removed first, so an old
 * one never carries over to the new request. A denied user, a load failure and a null box each
 * lead to a different forward.
 */
package com.velvedex.wave.fvbuilder;

import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
* Implementation of <strong>Action</strong> that receives a 'filtername'
* parameter specifying which filter name in a FilterBox the user wishes
* to edit.
*/
public final class StartFBAction extends Action {
	
	public ActionForward execute(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception {
		
		getLocale(request);
		FilterBox filterbox = null;
		
		ActionErrors errors = new ActionErrors();
		
		HttpSession session = request.getSession();
		if (session == null)
		    return (mapping.findForward("relogin"));

		String filtername = (String) request.getParameter("filtername");

		// Get user/session/box information
		WebtopUser user = (WebtopUser) session.getAttribute("user");
		String username = "";
		// A request arriving without a session user gets one built from the principal, with the
		// request locale and, when the principal has the admin role, the "admin" role.
		if (user == null) {
		    // User has logged in thru some other module
		    // We do not have its data in our session
		    username = (request.getUserPrincipal()).getName();
		    
		    user = new WebtopUser(username);
		    user.setLocale(request.getLocale());
		    if(NCWUserManager.hasRole(username,  NCWUserManager.NCW_ADMIN))
			   user.setRole("admin");
		    session.setAttribute("user", user);
		}
		else
		    username = user.getUsername();
		
		
		UserBox ub = UserBox.getInstance();
		// A user unknown to UserBox is added before their property is read.
		if (!ub.userExists(username)) {
			ub.addUser(username);
		}
		String fbaccess = ub.getUserProperty(username, "ael_user_properties_allow_filter_builder_access");
		// Any non-null value other than exactly "false" grants access, and a missing property
		// denies it; the test is case-sensitive, so "FALSE" or "yes" both grant access.
		if(fbaccess != null && !fbaccess.equals("false") ) {

			// Load the user's filterbox
			DAO dao = DAO.getDAO(1);
			try {
				filterbox = (FilterBox)Utility.getUserDataBox(dao, username, "filter");
			} catch(IOException e) {
				LogFile.println("StartFBAction: Cannot load filterbox for user " +
								username + " - " + e.getMessage());
				return (mapping.findForward("filter.error.loading"));
			}
			
			
			// report errors
			if (filterbox == null) {
				// A null box is reported as a global error, and the user is sent back to the input
				// page.
				errors.add(ActionErrors.GLOBAL_MESSAGE,
					new ActionMessage("error.filterbox.null"));
			}
			
			// finally save errors
			if (!errors.isEmpty()) {
			    saveErrors(request, errors);
			    return (mapping.getInputForward());
			}
			
			session.setAttribute("filterbox", filterbox);
			LogFile.println("StartFBAction: FilterBox '" + 
							filterbox.getBoxname() + "' saved in session");
			
			if (session.getAttribute("filter") != null)
                session.removeAttribute("filter");	
						
			
			// The literal string "null" counts as no name. If getFilter returns null, setAttribute
			// with a null value acts like removeAttribute, so no "filter" attribute is left.
			if (filtername != null && !filtername.trim().equals("") && !filtername.equals("null")) {
				Filter filter = filterbox.getFilter(filtername);
				session.setAttribute("filter", filter);
				LogFile.println("StartFBAction: Filter '" + 
							filtername + "' saved in session");
			}
			
			
			//remove form bean if not needed	    
			if (mapping.getAttribute() != null) {
	            if ("request".equals(mapping.getScope()))
	                request.removeAttribute(mapping.getAttribute());
	            else
	                session.removeAttribute(mapping.getAttribute());
	        }
		    
		    return (mapping.findForward("success"));
		}
		//User doesn't have access
		else 
			return (mapping.findForward("filter.noaccess"));
		
	} 

}
