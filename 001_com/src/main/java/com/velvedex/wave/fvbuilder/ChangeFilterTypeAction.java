package com.velvedex.wave.fvbuilder;

import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 * Change the Filter type.  It does not change from Filter to View.  Rather,
 * it is a change of perspective of which user's filter to display
 * to the requester.
 *
 */

public final class ChangeFilterTypeAction extends Action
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

        FilterForm subform = (FilterForm) form;

        if (subform == null)
        {
            LogFile.println("ChangeFilterTypeAction: No FilterForm bean under key " + mapping.getAttribute());
            return (mapping.findForward("error.system"));
        }

        LogFile.println("ChangeFilterTypeAction:  Processing action");

        // Get the filter type from request.
        String filterType = (String)request.getParameter("type");
        if(filterType == null)
        {
            LogFile.println("ChangeFilterTypeAction: No Filter type in the request");
            return (mapping.findForward("error.system"));
        }

        // May be null; it is passed to loadDatabox unchanged.
        String username = request.getParameter("username");

        FilterBox filterbox = null;
        try
        {
            filterbox = (FilterBox)Utility.loadDatabox(filterType, username,
                "filter");
        }
        catch(IOException ioe)
        {
            // loadDatabox reports an expired login as an IOException whose message is exactly
            // "relogin". Any other message goes to the loading error page.
            if("relogin".equals(ioe.getMessage()))
                return (mapping.findForward("relogin"));

            LogFile.println("ChangeFilterTypeAction: Cannot load filterbox" +
                " for " +
                filterType + " - " + ioe.getMessage());
            return(mapping.findForward("filter.error.loading"));
        }

        // The selected filter belongs to the previous box. CopyFilterAction falls back to the
        // session "filter" when no name is given, so leaving it would copy from the old box.
        if(session.getAttribute("filter") != null)
            session.removeAttribute("filter");

        // CopyFilterAction reads the box from this session key.
        session.setAttribute("filterbox", filterbox);

		// This is the same parameter as filterType and is already known to be non-null, so the
		// check only skips an empty value.
		String type = request.getParameter("type");
        if(!"".equals(type))
            session.setAttribute("type", type);
            
        // Needs a "user" attribute in the session. The mode comes from the UserBox instance, not
        // from this request.
        updateUserGlobalFilterMode(request, session);

        LogFile.println("ChangeFilterTypeAction: Forwarding to 'success' page");
        return (mapping.findForward("success"));
    }

    private void updateUserGlobalFilterMode(HttpServletRequest request, HttpSession session)
    {
        WebtopUser userBean = (WebtopUser)session.getAttribute("user");
        UserBox ub = UserBox.getInstance();

        /** Update the Global filter mode of user **/
        Integer globalFilterMode = ub.getUserGlobalFilterMode();
        userBean.setUserGlobalFilter(globalFilterMode.toString());
    }
}
