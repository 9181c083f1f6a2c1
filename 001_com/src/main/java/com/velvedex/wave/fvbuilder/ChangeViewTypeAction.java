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
 * Change the View type.  It does not change from Filter to View.  Rather,
 * it is a change of perspective of which user's view to display
 * to the requester.
 *
 */

public final class ChangeViewTypeAction extends Action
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
                            
        ViewForm subform = (ViewForm) form;
    
        if (subform == null)
        {
            LogFile.println("ChangeViewTypeAction: No ViewForm bean under key " + mapping.getAttribute());
            return (mapping.findForward("error.system"));
        }
    
        LogFile.println("ChangeViewTypeAction:  Processing action");
    
        // Get the view type from request.
        String viewType = (String)request.getParameter("type");
        if(viewType == null)
        {
            LogFile.println("ChangeViewTypeAction: No View type in the request");
            return (mapping.findForward("error.system"));
        }
    
        // May be null; it is handed to loadDatabox as is.
        String username = request.getParameter("username");
    
        ViewBox viewbox = null;
        try
        {
            viewbox = (ViewBox)Utility.loadDatabox(viewType, username,
                "view");
        }
        catch(IOException ioe)
        {
            // An IOException carrying exactly "relogin" means the login has expired. Every other
            // failure is logged and sent to the view loading error page.
            if("relogin".equals(ioe.getMessage()))
                return (mapping.findForward("relogin"));

            LogFile.println("ChangeViewTypeAction: Cannot load viewbox" +
                " for " +
                viewType + " - " + ioe.getMessage());
            return(mapping.findForward("view.error.loading"));
        }

        //remove the current view
        if(session.getAttribute("view") != null)
            session.removeAttribute("view");

        // CopyViewAction takes the box from this key. The session "view" is removed first because
        // CopyViewAction falls back to it when no view name is sent.
        session.setAttribute("viewbox", viewbox);
		// Same parameter as viewType, which is non-null here, so only an empty value is skipped.
		String type = request.getParameter("type");
        if(!"".equals(type))
            session.setAttribute("type", type);

        // Reads the global view mode from the UserBox instance into the session's "user" bean,
        // which must be present.
        updateUserGlobalViewMode(request, session);

        LogFile.println("ChangeViewTypeAction: Forwarding to 'success' page");
        return (mapping.findForward("success"));
    }

    private void updateUserGlobalViewMode(HttpServletRequest request, HttpSession session)
    {
        WebtopUser userBean = (WebtopUser)session.getAttribute("user");
        UserBox ub = UserBox.getInstance();

        /** Update the Global view mode of user **/
        Integer globalViewMode = ub.getUserGlobalViewMode();
        userBean.setUserGlobalView(globalViewMode.toString());
    }
}
