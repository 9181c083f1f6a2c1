// Stand-in for the portal server that hosts the project's portlets (the portal product is not
// available): a servlet in the web application that shows one named portlet window at a time.
package com.ibm.tivoli.nam.portal;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.ResourceBundle;

import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequestDispatcher;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Hosts the portlets named in the init parameter "portlets" (comma list); for each name N,
 * "N.class" is the portlet class, "N.title" its title, "N.modes" the modes it supports (comma list,
 * as a portlet descriptor declares them; view only when not given) and "N.&lt;param&gt;" its init
 * parameters.
 * <ul>
 * <li>{@code GET <path>/N} renders N in the window's mode (view at first); the query parameters
 * are its render parameters; {@code portal.mode=view|edit|edit_defaults} changes the mode, if N
 * supports it.</li>
 * <li>{@code POST <path>/N?portal.action=1} runs N's action with the form fields, keeps the mode
 * it chose, then renders N with the render parameters it set.</li>
 * </ul>
 * Each user's preferences of each window are kept for the life of the servlet. The page holds the
 * portlet's title and markup.
 */
public class PortalHostServlet extends HttpServlet
{
    public static final String ACTION_PARAMETER = "portal.action";

    public static final String MODE_PARAMETER = "portal.mode";

    private final Map<String, GenericPortlet> _portlets = new HashMap<String, GenericPortlet>();

    private final Map<String, String> _modes = new HashMap<String, String>();

    private final Map<String, Map<String, String[]>> _preferences = new HashMap<String, Map<String, String[]>>();

    public void init() throws ServletException
    {
        String names = getInitParameter("portlets");
        String[] list = names == null ? new String[0] : names.split(",");
        for (int i = 0; i < list.length; i++)
        {
            String name = list[i].trim();
            try
            {
                GenericPortlet portlet = (GenericPortlet) Class.forName(getInitParameter(name + ".class"))
                    .getDeclaredConstructor().newInstance();
                portlet.init(config(name));
                _portlets.put(name, portlet);
                String modes = getInitParameter(name + ".modes");
                _modes.put(name, "," + (modes == null ? "view" : modes.replace(" ", "")) + ",");
            }
            catch (Exception e)
            {
                throw new ServletException("portlet " + name + ": " + e, e);
            }
        }
    }

    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        GenericPortlet portlet = _portlets.get(name);
        if (portlet == null)
        {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "no portlet " + name);
            return;
        }
        HttpSession session = req.getSession(true);
        String modeKey = "portal.mode." + name;
        if (req.getParameter(MODE_PARAMETER) != null && _modes.get(name).contains("," + req.getParameter(MODE_PARAMETER) + ","))
        {
            session.setAttribute(modeKey, new PortletMode(req.getParameter(MODE_PARAMETER)));
        }
        PortletMode mode = (PortletMode) session.getAttribute(modeKey);
        if (mode == null)
        {
            mode = PortletMode.VIEW;
        }
        String path = req.getContextPath() + req.getServletPath() + "/" + name;
        String namespace = "portlet_" + name.replaceAll("\\W", "_") + "_";
        Map<String, String[]> stored = preferences(name + "/" + req.getRemoteUser());
        Map<String, String[]> parameters = new HashMap<String, String[]>(req.getParameterMap());
        parameters.remove(MODE_PARAMETER);
        try
        {
            if (parameters.remove(ACTION_PARAMETER) != null)
            {
                PortalResponse actionResponse = new PortalResponse(res, path, namespace);
                portlet.processAction(new PortalRequest(req, name, mode, parameters, new PortalPreferences(stored)),
                    actionResponse);
                if (actionResponse.getPortletMode() != null)
                {
                    mode = actionResponse.getPortletMode();
                    session.setAttribute(modeKey, mode);
                }
                parameters = actionResponse.getRenderParameterMap();
            }
            PortalResponse renderResponse = new PortalResponse(res, path, namespace);
            portlet.render(new PortalRequest(req, name, mode, parameters, new PortalPreferences(stored)), renderResponse);
            String markup = renderResponse.getMarkup();
            res.setContentType("text/html; charset=UTF-8");
            PrintWriter out = res.getWriter();
            String title = renderResponse.getTitle() == null ? name : renderResponse.getTitle();
            out.println("<html><head><title>" + title + "</title></head><body>");
            out.println("<h3 class=\"portlet-title\">" + title + "</h3>");
            out.println("<div class=\"portlet\" id=\"" + namespace + "\">");
            out.print(markup);
            out.println("</div></body></html>");
        }
        catch (PortletException e)
        {
            throw new ServletException(e);
        }
    }

    public void destroy()
    {
        for (GenericPortlet portlet : _portlets.values())
        {
            portlet.destroy();
        }
    }

    private Map<String, String[]> preferences(String key)
    {
        synchronized (_preferences)
        {
            return _preferences.computeIfAbsent(key, k -> new HashMap<String, String[]>());
        }
    }

    /**
     * The portlet's configuration from the servlet's init parameters.
     */
    private PortletConfig config(String name)
    {
        Map<String, String> init = new HashMap<String, String>();
        for (Enumeration e = getInitParameterNames(); e.hasMoreElements();)
        {
            String param = (String) e.nextElement();
            if (param.startsWith(name + "."))
            {
                init.put(param.substring(name.length() + 1), getInitParameter(param));
            }
        }
        String title = init.containsKey("title") ? init.get("title") : name;
        final ResourceBundle bundle = new ListResourceBundle()
        {
            protected Object[][] getContents()
            {
                // The bundle holds only the title and short title, so asking it for
                // javax.portlet.keywords throws MissingResourceException; a portlet container also
                // puts the descriptor's keywords in the bundle.
                return new Object[][] { { "javax.portlet.title", title }, { "javax.portlet.short-title", title } };
            }
        };
        PortletContext context = context();
        return (PortletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { PortletConfig.class },
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getPortletName": return name;
                    case "getPortletContext": return context;
                    case "getResourceBundle": return bundle;
                    case "getInitParameter": return init.get(args[0]);
                    case "getInitParameterNames": return Collections.enumeration(init.keySet());
                    case "getDefaultNamespace": return "";
                    // No container runtime options are offered here.
                    case "getContainerRuntimeOptions": return new HashMap();
                    case "toString": return "PortletConfig " + name;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    // Every other PortletConfig call gets an empty enumeration here, such as
                    // getSupportedLocales and the public render parameter and event name lists,
                    // whatever the portlet declares.
                    default: return Collections.enumeration(Collections.emptyList());
                }
            });
    }

    /**
     * The portlet application's context: the web application's, with dispatchers that include
     * a page of the web application in the portlet's output.
     */
    private PortletContext context()
    {
        return (PortletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { PortletContext.class },
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getRequestDispatcher": return dispatcher(getServletContext().getRequestDispatcher((String) args[0]));
                    case "getNamedDispatcher": return dispatcher(getServletContext().getNamedDispatcher((String) args[0]));
                    // Fixed server info and a fixed 2.0 version, not those of a real portal
                    // server.
                    case "getServerInfo": return "PortalHostServlet/2.0";
                    case "getMajorVersion": return 2;
                    case "getMinorVersion": return 0;
                    case "getPortletContextName": return getServletContext().getServletContextName();
                    case "getContainerRuntimeOptions": return Collections.enumeration(Collections.emptyList());
                    case "log":
                        if (args.length == 1)
                            log((String) args[0]);
                        else
                            log((String) args[0], (Throwable) args[1]);
                        return null;
                    case "toString": return "PortletContext";
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: return javax.servlet.ServletContext.class.getMethod(method.getName(), method.getParameterTypes())
                        .invoke(getServletContext(), args);
                }
            });
    }

    private PortletRequestDispatcher dispatcher(RequestDispatcher dispatcher)
    {
        if (dispatcher == null)
        {
            return null;
        }
        return (PortletRequestDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { PortletRequestDispatcher.class }, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class)
                {
                    return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "PortletRequestDispatcher";
                }
                HttpServletRequest request = (HttpServletRequest) args[0];
                // Only the portlet request and response are set for the included page; a portlet
                // container also sets javax.portlet.config, which is not set here.
                request.setAttribute("javax.portlet.request", args[0]);
                request.setAttribute("javax.portlet.response", args[1]);
                try
                {
                    dispatcher.include(request, (HttpServletResponse) args[1]);
                }
                catch (ServletException e)
                {
                    throw new PortletException(e.getRootCause() != null ? e.getRootCause() : e);
                }
                return null;
            });
    }
}
