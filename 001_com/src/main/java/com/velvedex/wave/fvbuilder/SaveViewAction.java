/*
 * Handles a Struts request that creates, edits, copies or deletes a view in the session's view box
 * and saves the result through the DAO. The request's "data" parameter is parsed as WAVE data,
 * tagged with the view name and rewritten as XML, which is then saved with each affected box. The
 * action name comes from the form, then from the "oldaction" parameter. The code needs a "viewbox"
 * session attribute set by an earlier request, as StartVBAction does; it replaces the "view"
 * attribute on Create, sets it on Edit when none is present, and removes it on Delete. On success
 * it rebuilds the "user" session attribute from the principal before forwarding.
 */
package com.velvedex.wave.fvbuilder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncoweb.nova.XMLDataStorer;
import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.wave.entity.TransientEntityFactory;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
* Implementation of <strong>Action</strong> that creates, edits, copies or
* deletes a view and saves the affected view boxes.
*/
public final class SaveViewAction extends Action {
	
	public ActionForward execute(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception {
		
        getLocale(request);
        HttpSession session = request.getSession();
        if (session == null)
            return (mapping.findForward("relogin"));
            
        ViewForm subform = (ViewForm) form;
		String action = subform.getAction();
		String username = (String) request.getParameter("username");
		String viewName = (String) request.getParameter("viewName");
		if (viewName == null || viewName.trim().equals(""))
		   viewName = subform.getViewName();
		// Only admins may act on the username sent in the request; for anyone else it is replaced
		// with their principal name, so the Create duplicate check and the non-admin Copy branch
		// use the caller's own views.
		String principalName = (request.getUserPrincipal()).getName();
		String role = null;
		if(NCWUserManager.hasRole(principalName, NCWUserManager.NCW_ADMIN))
			role = "admin";
		else
			username = principalName;
		request.getParameter("type");
		String cpToUser = subform.getCopytouser();
		String cpToGlobal = subform.getCopytoglobal();
		String os = subform.getOs();
		
		View[] copiedUserViews = null;
		View copiedGlobalView = null;
		
		String[] usernames = null;
		
		DAO fm = DAO.getDAO(1);
		
		// A request with neither value gets "?", which matches no branch below, so it goes
		// straight to the final step that copies the form onto the session's view and saves it.
		if(action == null) {
			action = (String) request.getParameter("oldaction");
			if(action == null)
				action = "?";
		}
		LogFile.println("SaveViewAction:  Processing " + action + " action");
			
		// Delete is exempt because it removes the view held in the session, not one chosen by the
		// request's name.
		if(!"Delete".equals(action) && !Utility.validateNameString(viewName)) {
			LogFile.println("SaveViewAction: Invalid view name");
			return (mapping.findForward("view.error.nameerror"));
		}
		
		// The comparison ignores case, so creating "Sales" fails when "sales" already exists for
		// this user.
		if(action.equals("Create")) {
			String [] viewNames = Utility.getAllViewNames(username);
			for(int i = 0; i < viewNames.length; i++) {
				if(viewName.equalsIgnoreCase(viewNames[i])) {
					LogFile.println("SaveViewAction: Invalid view name");
					return (mapping.findForward("view.error.duplicate"));
				}
			}
		}	

		ViewBox viewbox = (ViewBox) session.getAttribute("viewbox");
		if (viewbox == null) {
			return (mapping.findForward("relogin"));
		}
		String fbname = viewbox.getBoxname();
		
		// This may be null here; only Create and Edit fill it in, and Delete fails with a system
		// error without it.
		View view = (View) session.getAttribute("view");
		
		// convert view data to xml
		String data = (String)request.getParameter("data");
		String xmlData = null;
		// A missing "<view" tag makes indexOf return -1, so substring throws and the catch treats
		// this as a conversion failure.
		try {
			WAVEDataParser wdp = new WAVEDataParser();
			Nova nova = wdp.parseString(data);
			nova.setProperty("viewName", viewName);
			xmlData = new XMLDataStorer().storeString(nova);
			
			// Drops everything before the first "<view" element so only the view fragment is
			// stored. If conversion fails, every action except Delete stops with a saving error.
			xmlData = xmlData.substring(xmlData.indexOf("<view"));			
		}
		catch(Exception e) {
			LogFile.println("SaveViewAction: Error converting nova view data to xml " +
							" - " + e.getMessage());
			// Delete carries on after a failure because it saves its box with an empty string and
			// never uses xmlData.
			if(!"Delete".equals(action))
				return (mapping.findForward("view.error.saving"));
		}
		
		LogFile.println("SaveViewAction: Populating database from form bean");
		if ("Create".equals(action)) {
			// create view object
			try {
				// Any failure to create the view, whatever its cause, is reported to the user as a
				// duplicate name.
				view = viewbox.createView(viewName);
				view.setOs(os);
			}
			catch(Exception e) {
				LogFile.println("SaveViewAction: Cannot create " + viewName +
							" - " + e.getMessage());
				return (mapping.findForward("view.error.duplicate"));
			}
			
			session.setAttribute("view", view);
		}
		else if ("Copy".equals(action)) {
			try {
				// copy selected view to user or global view boxes
				if("admin".equals(role)) {
					// admin can copy views to user and global boxes
					if(cpToUser != null && cpToUser.length() > 1) {
						// The first and last characters are dropped before splitting on commas and
						// spaces; for example "[u1, u2]" becomes "u1, u2", which gives the tokens
						// u1 and u2.
						cpToUser = cpToUser.substring(1, cpToUser.length()-1);
						StringTokenizer st = new StringTokenizer(cpToUser, ", ");
						// countTokens is read before any nextToken call, so both arrays get one
						// slot per user name and usernames[i] always matches copiedUserViews[i].
						copiedUserViews = new View[st.countTokens()];
						usernames = new String[st.countTokens()];
						int i = 0;
						while(st.hasMoreTokens()) {	
						   String user = st.nextToken();
						   usernames[i] = user;
						   // If the target user owns the box already in the session, the copy goes
						   // into that in-memory box rather than a second instance.
						   if(user.equals(fbname)) {
							   copiedUserViews[i] = viewbox.createView(viewName);
							   copiedUserViews[i].setOs(os);
						   }	
						   else {
							   ViewBox fb = fm.getViewBox(user);
							   if(fb == null) {
								    // A box not in memory is loaded (or made new for a user
								    // without one) before the copy is added, so it is kept.
								    fb = (ViewBox) Utility.getUserDataBox(fm, user, "view");
								    copiedUserViews[i] = fb.createView(viewName);
							   }
							   else	
								    copiedUserViews[i] = fb.createView(viewName);
							   copiedUserViews[i].setOs(os);
						   }
						   i++;
						}
					}
					
					if(cpToGlobal != null && !cpToGlobal.trim().equals("")) {
						// add copied view to the global view box
						if("global".equals(fbname)) {
							copiedGlobalView = viewbox.createView(viewName);
							copiedGlobalView.setOs(os);
						}
						else {
							ViewBox fb = fm.getViewBox("global");
							if(fb == null) {
								// The global box is loaded into the DAO first, so the second
								// lookup can find it.
								fm.load("view", "global", "global");
								fb = fm.getViewBox("global");
							}
							copiedGlobalView = fb.createView(viewName);
							copiedGlobalView.setOs(os);
						}
					}
				}
				// non-privileged user can only copy to his own view box
				else {
					// A non-admin's copy always ends up in their own storage: from the global box
					// it goes into their own box, which is loaded if needed, and otherwise into
					// the session's box. It is held in copiedGlobalView even so.
					if("global".equals(fbname)) {
						ViewBox fb = fm.getViewBox(username);
						if(fb == null) {
							fm.load("view", "users", username);
							fb = fm.getViewBox(username);						
						}
						copiedGlobalView = fb.createView(viewName);
						copiedGlobalView.setOs(os);
					}
					else {
						copiedGlobalView = viewbox.createView(viewName);
						copiedGlobalView.setOs(os);
					}
				}
				
			}
			catch(IOException e) {
				LogFile.println("SaveViewAction: Cannot copy '" + viewName + 
								"' - " + e.getMessage());
				return (mapping.findForward("view.error.loading"));
			}
			catch (IllegalArgumentException iae) {
				LogFile.println("SaveViewAction: Cannot copy '" + viewName + 
								"' - " + iae.getMessage());
				return (mapping.findForward("view.error.duplicate"));
			}
		}
		else if (view == null && "Edit".equals(action)) {
			view = viewbox.getView(viewName);
			
			// Unexpected error
			if (view == null) {
				LogFile.println("SaveViewAction: Missing View " + viewName +
					            " in view box '" + fbname + "'");
				return (mapping.findForward("error.system"));
			}

			session.setAttribute("view", view);
		}
		
		
		if ("Delete".equals(action)) {
			if (view == null) {
				LogFile.println("SaveViewAction: No view to delete in view box '" + fbname + "'");
				return (mapping.findForward("error.system"));
			}
			LogFile.println("SaveViewAction: Deleting view '" + 
				            view.getViewName() + "' from view box '" + 
				            fbname + "'");
			// The view is removed from the in-memory box before the box is saved, so the saved
			// data no longer includes it; its transient entities are deleted afterwards, for the
			// username resolved above.
			viewbox.removeView(view);
			session.removeAttribute("view");
			
			try {
				String access = "users";
					   
				if("global".equals(fbname))
					access = "global";
					
				fm.save("view", access, fbname, "");	   

				TransientEntityFactory.getInstance().deleteTransientEntities(username, view);
			}
			catch(Exception e) {
				LogFile.println("SaveViewAction: Error saving to database " + 
								e.getMessage());
				return (mapping.findForward("view.error.deleting"));
			}

			return (mapping.findForward("success.delete"));
		}
		
		// copy properties to view object
		try {
			// Copy is excluded so the source view keeps its properties; for Copy, only the new
			// copies receive the form's values below.
			if(view != null && !"Copy".equals(action)) {
				PropertyUtils.copyProperties(view, subform);
				String access = "users";
				
				if("global".equals(fbname))
					access = "global";
				
				fm.save("view", access, fbname, xmlData);
			}
			
			if(copiedUserViews != null && usernames != null) {
									
				for(int i = 0; i < copiedUserViews.length; i++) {
					PropertyUtils.copyProperties(copiedUserViews[i], subform);
					// Each copy is saved under its own user's name, in the same order the names
					// were read.
					fm.save("view", "users", usernames[i], xmlData);
				}
			}
			
			if(copiedGlobalView != null) {
				PropertyUtils.copyProperties(copiedGlobalView, subform);
				// For a non-admin, copiedGlobalView lives in their own box, so it is saved under
				// "users" and their username.
				if("admin".equals(role))
					fm.save("view", "global", "global", xmlData);
				else
					fm.save("view", "users", username, xmlData);								
			}
			
		}
		catch(Exception e) {
			LogFile.println("SaveViewAction: Cannot save '" + viewName +
							" - " + e.getMessage());
			return (mapping.findForward("view.error.saving"));
		}

		// The form bean is removed from its scope so a later request starts with a fresh form.
		if (mapping.getAttribute() != null) {
            if ("request".equals(mapping.getScope()))
                request.removeAttribute(mapping.getAttribute());
            else
                session.removeAttribute(mapping.getAttribute());
        }
        
        WebtopUser user = (WebtopUser) session.getAttribute("user");
        // The session user is replaced with a new WebtopUser built from the principal, with the
        // request locale and a fresh admin-role check; the object read on the line above is not
        // used.
        username = (request.getUserPrincipal()).getName();
        user = new WebtopUser(username);
	    user.setLocale(request.getLocale());
		
		if(NCWUserManager.hasRole(username,  NCWUserManager.NCW_ADMIN))
			user.setRole("admin");
		user.getViewtypes();
		session.setAttribute("user", user);
		// The success page reads the view name from this request attribute.
		request.setAttribute("viewName", viewName);
		LogFile.println("SaveViewAction: Forwarding to success page");
		return (mapping.findForward("success"));
	}
}
