/*
 * config parses the shipped struts-config.xml once and caches it. run looks up an action path
 * there and builds the form before calling the action. A request is a dynamic proxy over two maps,
 * so a form the action stores can be read back from the same request object. Sessions come from
 * TestProfile, and the caller keeps one across several runs.
 */
package com.velvedex.wave.fvbuilder;

import com.velvedex.wave.acl.TestProfile;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.digester.Digester;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.ConfigRuleSet;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.config.impl.ModuleConfigImpl;

/**
 * Runs the Struts actions of the shipped struts-config.xml as the request processor does: a new
 * form bean, reset, populated from the request parameters and validated when the mapping says
 * so, kept in the request under its name, then the action. Plus a tiny request of a logged-in
 * user.
 */
public class StrutsRun
{
    /**
     * Parsed once and shared by every later run; config is synchronized so concurrent first calls
     * cannot parse twice.
     */
    private static ModuleConfig _config;

    public static synchronized ModuleConfig config() throws Exception
    {
        if (_config == null)
        {
            // The relative path depends on the working folder: the module folder is tried first,
            // then the folder above it.
            File file = new File("src/main/webapp/WEB-INF/struts-config.xml");
            if (!file.exists())
                file = new File("001_com/src/main/webapp/WEB-INF/struts-config.xml");
            ModuleConfig config = new ModuleConfigImpl("");
            Digester digester = new Digester();
            digester.setValidating(false);
            // The public identifier of the Struts 1.3 DTD is mapped to the copy on the class path
            // beside ActionMapping, so parsing does not fetch it over the network.
            digester.register("-//Apache Software Foundation//DTD Struts Configuration 1.3//EN",
                    ActionMapping.class.getResource("/org/apache/struts/resources/struts-config_1_3.dtd").toString());
            // The config is pushed as the root object so the rules added by ConfigRuleSet attach
            // every mapping and form bean to it.
            digester.push(config);
            digester.addRuleSet(new ConfigRuleSet());
            digester.parse(file);
            // Assigned only after a full parse, so a failed parse leaves _config null and the next
            // call tries again.
            _config = config;
        }
        return _config;
    }

    /**
     * @return the name of the forward the action answered, "input" when the form did not
     *         validate, null when the action named a forward the mapping lacks
     */
    public static String run(String path, HttpServletRequest request) throws Exception
    {
        ActionMapping mapping = (ActionMapping) config().findActionConfig(path);
        ActionForm form = null;
        // A mapping without a name has no form, and the action then receives null.
        if (mapping.getName() != null)
        {
            FormBeanConfig formConfig = config().findFormBeanConfig(mapping.getName());
            form = (ActionForm) Class.forName(formConfig.getType()).newInstance();
            // reset runs before populate, so the values reset sets survive unless a parameter of
            // the same name is sent.
            form.reset(mapping, request);
            // The parameter map holds String[] values, and BeanUtils copies them onto the form
            // properties of the same names.
            BeanUtils.populate(form, request.getParameterMap());
            // Stored under the mapping's attribute name, which is how tests read the form, e.g.
            // filterForm, back from the request afterwards.
            request.setAttribute(mapping.getAttribute(), form);
            if (mapping.getValidate())
            {
                ActionErrors errors = form.validate(mapping, request);
                if (errors != null && !errors.isEmpty())
                {
                    // The errors are kept under the key Struts pages read, and the action is not
                    // run.
                    request.setAttribute(Globals.ERROR_KEY, errors);
                    return "input";
                }
            }
        }
        Action action = (Action) Class.forName(mapping.getType()).newInstance();
        // The response is a proxy whose every method returns null; the actions here are judged
        // only by the forward they return.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(StrutsRun.class.getClassLoader(),
                new Class[] { HttpServletResponse.class }, (proxy, method, args) -> null);
        ActionForward forward = action.execute(mapping, form, request, response);
        // Returning the forward's name rather than its path lets tests compare it with the names
        // in struts-config.xml.
        return forward == null ? null : forward.getName();
    }

    /**
     * A request of the logged-in user with the given session and parameters (name, value, ...;
     * a String[] value for several values).
     */
    public static HttpServletRequest request(String user, HttpSession session, Object... params)
    {
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        // params alternate name and value, so they must come in pairs; a later pair with the same
        // name replaces the earlier one.
        for (int i = 0; i < params.length; i += 2)
            parameters.put((String) params[i],
                    params[i + 1] instanceof String[] ? (String[]) params[i + 1] : new String[] { (String) params[i + 1] });
        Map<String, Object> attributes = new HashMap<String, Object>();
        Principal principal = () -> user;
        return (HttpServletRequest) Proxy.newProxyInstance(StrutsRun.class.getClassLoader(), new Class[] { HttpServletRequest.class },
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    // getParameter gives only the first value, as a servlet request does for a
                    // repeated parameter.
                    case "getParameter": String[] v = parameters.get(args[0]); return v == null ? null : v[0];
                    case "getParameterValues": return parameters.get(args[0]);
                    case "getParameterMap": return parameters;
                    case "getParameterNames": return Collections.enumeration(parameters.keySet());
                    case "getAttribute": return attributes.get(args[0]);
                    // Attributes live in a map private to this request, so each new request starts
                    // with none.
                    case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                    case "removeAttribute": attributes.remove(args[0]); return null;
                    case "getSession": return session;
                    case "getUserPrincipal": return principal;
                    // The user is both the principal's name and the remote user, so either lookup
                    // gives the same name.
                    case "getRemoteUser": return user;
                    case "getLocale": return Locale.ENGLISH;
                    case "getMethod": return "POST";
                    case "getRequestURI": return "/fvbuilder";
                    case "getContextPath": return "";
                    // Any other method, headers and cookies included, answers null.
                    default: return null;
                }
            });
    }

    public static HttpSession session(String id) throws Exception
    {
        // init comes first so the profile is ready even in a test with no other set-up.
        TestProfile.init();
        return TestProfile.session(id);
    }
}
