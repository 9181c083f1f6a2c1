package com.velvedex.wave.fvbuilder;

import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.utility.LogFile;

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
 * Load the copy filter page.
 *
 */


public final class CopyFilterAction extends Action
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
        getLocale(request);
        HttpSession session = request.getSession();
        if(session == null)
            return(mapping.findForward("relogin"));

        WebtopUser user = (WebtopUser) session.getAttribute("user");

        // When blank, the filter currently held in the session is copied instead.
        String filterName = request.getParameter("selectedfilter");

        FilterForm subform = (FilterForm) form;

        if (subform == null)
        {
            LogFile.println("CopyFilterAction: No FilterForm bean under key " + mapping.getAttribute());
            return (mapping.findForward("error.system"));
        }

        LogFile.println("CopyFilterAction:  Processing action");

        FilterBox filterbox =
            (FilterBox)session.getAttribute("filterbox");
        // A missing box is treated as an expired session.
        if(filterbox == null)
            return(mapping.findForward("relogin"));

        Filter filter = null;
        if(filterName != null && !"".equals(filterName.trim()))
            filter = (Filter)filterbox.getFilter(filterName);
        else if((filter = (Filter)session.getAttribute("filter")) != null)
            filterName = filter.getFiltername();

        // Neither a named nor a session filter was found, which also leads to relogin.
        if(filter == null)
        {
            LogFile.println("CopyFilterAction: No filter " +
            filterName +
            " in filterbox " + filterbox.getBoxname() +
            " in session");
            return(mapping.findForward("relogin"));
        }

        LogFile.println("CopyFilterAction: Populating form from " + filter);


		String[] selectedusers = subform.getSelectedusers();
		String[] selectedacls = subform.getSelectedacls();
		String[] selectedglobal = subform.getSelectedglobal();
		Vector copToUser = new Vector();
		String copyToGlobal = "";
		int c = 0;
		// Recipients are the ACL members first, then the individually chosen users. Duplicates are
		// dropped and first-seen order is kept.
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
		// Only the last selected global entry is kept: ["a", "b"] gives "b".
		if(selectedglobal != null) {
			for(int i=0;i<selectedglobal.length;i++) {
				copyToGlobal = selectedglobal[i];
            }
        }

        LogFile.println("CopyFilterAction: Copy filter '" + filterName +
            "' to user " + copToUser + " " + copyToGlobal);

        // Stored in Vector.toString form, e.g. "[u1, u2]", or "[]" when nobody is chosen.
        subform.setCopytouser(copToUser.toString());
        subform.setCopytoglobal(copyToGlobal);
        // "Daily" becomes "CopyofDaily".
        subform.setFiltername("Copyof" + filterName);

	    String des = filter.getDescription();

        subform.setDescription(des);

        subform.setOs(filter.getOs());

        subform.setMetriclabel(filter.getMetriclabel());
        subform.setMetricshow(filter.getMetricshow());
        subform.setMetricof(filter.getMetricof());

        String mode = filter.getMode();
        subform.setMode(mode);
        // Match, field, comparator and value are copied only in basic mode; in any other mode
        // those form fields keep their earlier values. The SQL is always copied.
        if("basic".equals(mode))
        {
            subform.setMatch(filter.getMatch());
            subform.setField(filter.getField());
            subform.setComparator(filter.getComparator());
            subform.setValue(filter.getValue());
        }
        subform.setSql(filter.getSql());

        subform.setAction("Copy");

        LogFile.println("CopyFilterAction: Forwarding to 'success' page");
        return (mapping.findForward("success"));
    }
}
