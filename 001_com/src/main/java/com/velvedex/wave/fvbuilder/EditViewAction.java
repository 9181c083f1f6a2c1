/*
 * Loads an existing view into the view form for editing. The view name comes first from the
 * "selectedview" parameter, then from the view cached in the session under "view", then from the
 * form's own viewName. The name is looked up in the session's "viewbox", and a found view is
 * cached back under "view". The "changeOs" action only swaps the form's OS and rebuilds its script
 * lists from an empty view, without touching the viewbox. Otherwise the view's properties are
 * copied onto the form and the lists are rebuilt from that view.
 */
package com.velvedex.wave.fvbuilder;

import com.velvedex.wave.utility.LogFile;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class EditViewAction extends Action {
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
        // Locale used when building the event list items for the form.
        Locale locale = getLocale(request);

        HttpSession session = request.getSession();
        if (session == null) {
            return (mapping.findForward("relogin"));
        }

        // Extract attributes and parameters we will need
        String type = request.getParameter("type");
        // Stored as given, so a request without "type" puts null into the session.
        session.setAttribute("type", type);

        // Struts passes null when no form bean is configured for this mapping, which is treated as
        // a system error.
        ViewForm viewForm = (ViewForm)form;    // Optional form bean
        if (viewForm == null) {
            LogFile.println("EditViewAction: No ViewForm bean under key " + mapping.getAttribute());
            return (mapping.findForward("error.system"));
        }
        // A missing action defaults to "Edit", so a plain link opens the editor.
        String action = viewForm.getAction();
        if (action == null) {
            action = "Edit";
        }
        View view = null;
        String selectedview = request.getParameter("selectedview");

        // A request parameter wins over the session cache; only when it is absent are the cached
        // view and then the form's viewName tried. With neither, control goes to the welcome page.
        if (selectedview == null) {
            view = (View)session.getAttribute("view");
            if (view != null)
                selectedview = view.getViewName();
            else
                if ((selectedview = viewForm.getViewName()) == null)
                    return (mapping.findForward("view.welcome"));
        }

        LogFile.println("EditViewAction: "+ " Processing " + action +
                        " action");

        // Handled before the viewbox check, so an OS switch works even without a viewbox in the
        // session; the resolved view is not used here.
        if ("changeOs".equals(action)) {
            String oldaction = request.getParameter("oldaction");
            String newos = request.getParameter("os");
            viewForm.setOs(newos);
            // Restores the action the page had before the OS switch, taken from the "oldaction"
            // parameter.
            viewForm.setAction(oldaction);
            viewForm.setElJS(viewForm.getEventListItems(
                                              null, locale));
            viewForm.setSbJS(viewForm.getSortedByItems(null));
            viewForm.setAelJS(viewForm.getAvailableEventListItems(
                                                null, locale));
            viewForm.setAsJS(viewForm.getAvailableSortItems(null));
            LogFile.println("EditViewAction: Forwarding to 'success' page");
            return (mapping.findForward("success"));
        }

        // Without a viewbox in the session there is nothing to look the view up in, so the user is
        // sent to log in again.
        ViewBox viewbox = (ViewBox)session.getAttribute("viewbox");
        if (viewbox == null) {
            return (mapping.findForward("relogin"));
        }
        // Only runs when the name came from the parameter or the form; a view taken from the
        // session is used as is.
        if (view == null) {
            view = viewbox.getView(selectedview);
            if (view == null) {
                return (mapping.findForward("view.welcome"));
            }
            else {
                // Cached so a later request without "selectedview" can find the same view.
                session.setAttribute("view", view);
            }
        }
        LogFile.println("EditViewAction: Populating form from " + view);
        try {
            // Copies each readable property of the view onto a writable form property of the same
            // name.
            PropertyUtils.copyProperties(viewForm, view);

            // Set after the copy so the copied values cannot replace the resolved action.
            viewForm.setAction(action);

            // Unlike the "changeOs" branch, the lists here are built from the loaded view, so they
            // reflect its current choices.
            viewForm.setAelJS(viewForm.getAvailableEventListItems(
                                                view, locale));
            viewForm.setAsJS(viewForm.getAvailableSortItems(view));
            viewForm.setElJS(viewForm.getEventListItems(
                                              view, locale));
            viewForm.setSbJS(viewForm.getSortedByItems(view));
        }
        catch (InvocationTargetException e) {
            // Only setter or getter failures are caught here; other reflection errors propagate
            // out of execute.
            LogFile.println("EditViewAction: Error copying properties to form " + e.getMessage());
            return (mapping.findForward("error.system"));
        }

        // Forward control to the specified success URI
        LogFile.println("EditViewAction: Forwarding to 'success' page");
        return (mapping.findForward("success"));
    }
}
