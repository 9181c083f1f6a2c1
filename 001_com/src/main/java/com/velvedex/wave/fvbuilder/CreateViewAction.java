/*
 * Prepares the view form for creating a new view and picks the next page from the form's action
 * and the user's role. On first entry (no action), a user without the NCW_ADMIN role becomes the
 * only copy target. The form gets action "Copy", its ElJS, SbJS, AelJS and AsJS properties are
 * built with a null view, and control goes to "success". An admin is sent to "success.users" with
 * action "create" to pick users; that submit comes back through the "create" branch, which stores
 * the picked targets and does the same "Copy" setup. Any other action goes to "view.welcome".
 */
package com.velvedex.wave.fvbuilder;

import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.wave.utility.LogFile;

import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class CreateViewAction extends Action {
    /**
    * Process the specified HTTP request, and create the corresponding HTTP
    * response (or forward to another web component that will create it).
    * Return an <code>ActionForward</code> instance describing where and how
    * control should be forwarded.
    *
    * @param mapping The ActionMapping used to select this instance
    * @param request The HTTP request we are processing
    * @param response The HTTP response we are creating
    */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
                                 throws Exception{
        // Locale from the Struts request, passed to the event list item builders below.
        Locale locale = getLocale(request);

        HttpSession session = request.getSession();
        if (session == null) {
            return (mapping.findForward("relogin"));
        }

        LogFile.println("CreateViewAction: "+ " Processing action");

        LogFile.println("CreateViewAction: Creating"+ " new ViewForm bean under key " + mapping.getAttribute());
        ViewForm viewForm = (ViewForm)form;

        // Needs an authenticated request; without a user principal this call throws before any
        // branch runs.
        String username = request.getUserPrincipal().getName();
        // A null action marks the first visit in the create flow; later visits carry the action
        // set below.
        if (viewForm.getAction() == null) {
            if (!NCWUserManager.hasRole(username, NCWUserManager.NCW_ADMIN)) {
                Vector copyToUser = new Vector();
                if (username != null && !copyToUser.contains(username)) {
                    copyToUser.add(username);
                }
                // Vector.toString gives the bracketed list form, so a single user u1 is stored as
                // "[u1]".
                viewForm.setCopytouser(copyToUser.toString());

                viewForm.setAction("Copy");

                // A null view builds each list as it would be for a view with nothing chosen yet.
                viewForm.setElJS(viewForm.getEventListItems(
                                                  null, locale));
                viewForm.setSbJS(viewForm.getSortedByItems(null));
                viewForm.setAelJS(viewForm.getAvailableEventListItems(
                                                    null, locale));
                viewForm.setAsJS(viewForm.getAvailableSortItems(null));

                return (mapping.findForward("success"));
            }
            else {
                LogFile.println("CreateViewAction: Forwarding"+ " to 'success.users' page");
                // Setting "create" routes the admin's next submit into the branch below instead of
                // back here.
                viewForm.setAction("create");
                return (mapping.findForward("success.users"));
            }
        }
        else if (viewForm.getAction().equals("create")) {
            // These arrays are the users and global entries picked on the "success.users" page.
            String[] theUsers  = viewForm.getSelectedusers();
            String[] theGlobal = viewForm.getSelectedglobal();
            Vector copyToUser = new Vector();
            String copyToGlobal = "";
            // Duplicates are dropped and first-seen order kept: {u1, u2, u1} becomes "[u1, u2]".
            if (theUsers != null) {
                for(int i=0; i<theUsers.length; i++) {
                    if (!copyToUser.contains(theUsers[i])) {
                        copyToUser.add(theUsers[i]);
                    }
                }
            }
            // Only the last selected global entry survives the loop; with none selected,
            // copyToGlobal stays "".
            if (theGlobal != null) {
                for(int i=0; i<theGlobal.length; i++) {
                    copyToGlobal = theGlobal[i];
                }
            }
            viewForm.setCopytouser(copyToUser.toString());
            viewForm.setCopytoglobal(copyToGlobal);

            // Both branches leave the form in "Copy" with the same four lists, so the "success"
            // page sees the same state either way.
            viewForm.setAction("Copy");

            viewForm.setElJS(viewForm.getEventListItems(null, locale));
            viewForm.setSbJS(viewForm.getSortedByItems(null));
            viewForm.setAelJS(viewForm.getAvailableEventListItems(null, locale));
            viewForm.setAsJS(viewForm.getAvailableSortItems(null));

            LogFile.println("CreateViewAction: Forwarding"+ " to 'success' page");
            return (mapping.findForward("success"));
        }
        else
            return (mapping.findForward("view.welcome"));
    }
}
