/*
 * Opens the view builder for the signed-in user, following the same steps as StartFBAction but
 * with views. It makes sure a "user" session attribute exists and checks the view-builder access
 * property held in UserBox. If access is granted, it loads the user's view box through the DAO and
 * stores it in the session as "viewbox", which SaveViewAction later needs. It clears any earlier
 * "view" and, when a view name is given, stores that view in its place.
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
* Implementation of <strong>Action</strong> that receives a 'viewname'
* parameter specifying which view name in a ViewBox the user wishes
* to edit.
*/
public final class StartVBAction extends Action {

	public ActionForward execute(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	
		getLocale(request);
		ViewBox viewbox = null;
		
		ActionErrors errors = new ActionErrors();
		
		HttpSession session = request.getSession();
		if (session == null)
		    return (mapping.findForward("relogin"));

		String viewname = (String) request.getParameter("viewname");

		// Get user/session/box information
		WebtopUser user = (WebtopUser) session.getAttribute("user");
		String username = "";
		// A user who signed in through another module has no session user yet, so one is built
		// from the principal, with the request locale and the admin role when the principal has
		// it.
		if (user == null) {
		    // User has logged in thru some other module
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
		String vbaccess = ub.getUserProperty(username, "ael_user_properties_allow_view_builder_access");
		// Access is denied only when the property is missing or exactly "false"; any other value,
		// such as "true" or "False", grants it.
		if(vbaccess != null && !vbaccess.equals("false")) {
			// Load the user's viewbox
			DAO dao = DAO.getDAO(1);
			try {
				viewbox = (ViewBox)Utility.getUserDataBox(dao, username, "view");
			} catch(IOException e) {
				LogFile.println("StartVBAction: Cannot load viewbox for user " +
								username + " - " + e.getMessage());
				// A load failure sends the user to the view loading error page and leaves the
				// session unchanged.
				return (mapping.findForward("view.error.loading"));
			}
			
			
			// report errors
			if (viewbox == null) {
				errors.add(ActionErrors.GLOBAL_MESSAGE,
					new ActionMessage("error.viewbox.null"));
			}
			
			// finally save errors
			if (!errors.isEmpty()) {
			    saveErrors(request, errors);
			    return (mapping.getInputForward());
			}
			
			// SaveViewAction reads this attribute and sends the user to re-login if it is absent.
			session.setAttribute("viewbox", viewbox);
			LogFile.println("StartVBAction: ViewBox '" + 
							viewbox.getBoxname() + "' saved in session");
			if (session.getAttribute("view") != null) 
				session.removeAttribute("view");
				
			// The string "null" is treated as no name. A name with no match stores null, which the
			// servlet API treats as removing "view", so SaveViewAction's Edit then looks the view
			// up by name.
			if (viewname != null && !viewname.trim().equals("") && !viewname.equals("null")) {
				View view = viewbox.getView(viewname);
				session.setAttribute("view", view);
				LogFile.println("StartVBAction: View '" +
							viewname + "' saved in session");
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
		else 
			return (mapping.findForward("view.noaccess"));
	} 

}
