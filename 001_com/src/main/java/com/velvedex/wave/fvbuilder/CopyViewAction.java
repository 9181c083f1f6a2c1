package com.velvedex.wave.fvbuilder;

import com.velvedex.wave.acl.ACLManager;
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

/**
 *
 * The Action for copy View.
 */


public final class CopyViewAction extends Action
{
    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it).
     * Return an <code>ActionForward</code> instance describing where and how
     * control should be forwarded, or <code>null</code> if the response has
     * already been completed.
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     *
     * @exception Exception if the application business logic throws
     *  an exception
     */
    public ActionForward execute(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        // Extract attributes we will need
        Locale locale = getLocale(request);
        HttpSession session = request.getSession();
        if(session == null)
            return(mapping.findForward("relogin"));

        // When blank, the view currently held in the session is copied instead.
        String viewName = request.getParameter("selectedview");

        ViewForm subform = (ViewForm) form;

        if (subform == null)
        {
            LogFile.println("CopyViewAction: No ViewForm bean under key " + mapping.getAttribute());
            return (mapping.findForward("error.system"));
        }

        LogFile.println("CopyViewAction:  Processing action");

        ViewBox viewbox =
            (ViewBox)session.getAttribute("viewbox");
        // Without a view box in the session the request is sent to relogin.
        if(viewbox == null)
        {
            LogFile.println("CopyViewAction: No view box in the session "
                + session.getId());
            return(mapping.findForward("relogin"));
        }

        View view = null;
        if(viewName != null && !"".equals(viewName.trim()))
            view = (View)viewbox.getView(viewName);
        else if((view = (View)session.getAttribute("view")) != null)
            viewName = view.getViewName();

        // Neither a named nor a session view was found; this also goes to relogin.
        if(view == null)
        {
            LogFile.println("CopyViewAction: No view " + viewName +
            " in viewbox " + viewbox.getBoxname() + " in session");
            return(mapping.findForward("relogin"));
        }

        LogFile.println("CopyViewAction: Populating form from " + view);

		String[] selectedusers = subform.getSelectedusers();
		String[] selectedacls = subform.getSelectedacls();
		String[] selectedglobal = subform.getSelectedglobal();
		Vector copToUser = new Vector();
		String copyToGlobal = "";
		int c = 0;
		// ACL members are added first, then individual users. A user already present is skipped,
		// so order follows first appearance.
		if(selectedacls != null) {
			for(int i=0;i<selectedacls.length;i++) {
				String[] aclusers = ACLManager.getInstance().getUsers(selectedacls[i]);
				for(int t=0;t<aclusers.length;t++) {
					if(!copToUser.contains(aclusers[t]))
						copToUser.add(aclusers[t]);
                }
            }
        }

		if(selectedusers != null) {
			for(int i=0;i<selectedusers.length;i++) {
				if(!copToUser.contains(selectedusers[i]))
					copToUser.add(selectedusers[i]);
            }
        }

		// Only the last selected global entry survives: ["a", "b"] gives "b".
		if(selectedglobal != null) {
			for(int i=0;i<selectedglobal.length;i++) {
				copyToGlobal = selectedglobal[i];
            }
        }

        LogFile.println("CopyViewAction: Copy " + viewName +
            " to user " + copToUser + " " + copyToGlobal);

        // Vector.toString form, e.g. "[u1, u2]", or "[]" when empty.
        subform.setCopytouser(copToUser.toString());
        subform.setCopytoglobal(copyToGlobal);
        // "Daily" becomes "CopyofDaily".
        subform.setViewName("Copyof" + viewName);

        subform.setOs(view.getOs());

        // The event list items take the request locale, while the sort items do not.
        subform.setAelJS(subform.getAvailableEventListItems(view, locale));
        subform.setAsJS(subform.getAvailableSortItems(view));
        subform.setElJS(subform.getEventListItems(view, locale));
        subform.setSbJS(subform.getSortedByItems(view));


        subform.setAction("Copy");
        LogFile.println("CopyViewAction: Forwarding to 'success' page");
        return (mapping.findForward("success"));

    }
}
