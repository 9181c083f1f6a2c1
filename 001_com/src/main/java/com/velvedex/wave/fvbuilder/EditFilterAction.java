package com.velvedex.wave.fvbuilder;

import com.velvedex.wave.utility.LogFile;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action that loads an existing filter into FilterForm for editing. The filter is kept in
 * the session so later requests can use it without a "selectedfilter" parameter.
 */
public final class EditFilterAction extends Action {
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
                                 ActionForm         form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
        throws Exception {

        HttpSession session = request.getSession();
        if (session == null) {
            return (mapping.findForward("relogin"));
        }

        // Extract attributes and parameters we will need
        String type = request.getParameter("type");
        // A missing "type" parameter stores null, which under the servlet API removes any earlier
        // "type" attribute.
        session.setAttribute("type", type);

        FilterForm filterForm = (FilterForm)form;    // Optional form bean
        if (filterForm == null) {
            LogFile.println("EditFilterAction: No FilterForm bean under key " + mapping.getAttribute());
            return (mapping.findForward("error.system"));
        }
        String action = filterForm.getAction();
        // When no action has been posted, the request is treated as a plain edit.
        if (action == null) {
            action = "Edit";
        }

        Filter filter = null;
        String selectedfilter = request.getParameter("selectedfilter");

        // A filter named in the request takes priority. Without one, the filter remembered in the
        // session is used as is, and the filterbox lookup is skipped.
        if (selectedfilter == null) {
            filter = (Filter) session.getAttribute("filter");
            if (filter == null) {
                return (mapping.findForward("filter.welcome"));
            }
            else {
                selectedfilter = filter.getFiltername();
            }
        }

        LogFile.println("EditFilterAction: "+ " Processing " + action +
                        " action");

        FilterBox filterbox =
            (FilterBox)session.getAttribute("filterbox");
        // The filterbox is still required even when the filter came from the session. Without it
        // the user is sent to log in again.
        if (filterbox == null) {
            return (mapping.findForward("relogin"));
        }

        if (filter == null) {
            filter = filterbox.getFilter(selectedfilter);
            if (filter == null) {
                return (mapping.findForward("filter.welcome"));
            }
            else {
                // The filter is remembered so that later requests without "selectedfilter" reopen
                // the same one.
                session.setAttribute("filter", filter);
            }
        }

        LogFile.println("EditFilterAction: Populating form from " + filter);
        try {
            // Only InvocationTargetException is turned into error.system here. The other
            // reflection exceptions propagate out of execute.
            PropertyUtils.copyProperties(filterForm, filter);

            // The action is set again after the copy so that the value resolved above wins over
            // any property of the same name copied from the filter.
            filterForm.setAction(action);

            // This goes through setSql, which trims the text and drops one trailing "or" or "and".
            filterForm.setSql(filter.getSql());
        }
        catch (InvocationTargetException e) {
            LogFile.println("EditFilterAction: Error copying properties to form " + e.getMessage());
            return (mapping.findForward("error.system"));
        }

        // Forward control to the specified success URI
        LogFile.println("EditFilterAction: Forwarding to 'success' page");
        return (mapping.findForward("success"));
    }
}
