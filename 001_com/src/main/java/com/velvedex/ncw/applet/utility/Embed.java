/*
 * Builds the HTML and JavaScript that a page uses to embed an applet. getStandardParams supplies
 * the default plug-in parameters from system properties. getEmbedStr turns a parameter map into a
 * script include and an inline script that fills a params array and calls getAppletTags. For
 * portlets it also writes hidden divs, and the script reads the entity name back from them. Values
 * go through escapeHTML when placed in markup and through escapeJS when placed in JavaScript
 * strings.
 */
package com.velvedex.ncw.applet.utility;

import com.velvedex.wave.applets.utils.AppletConstants;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Embed {

    /**
     * MessageFormat pattern: {0} is the HTML-escaped context path, so a context of "/app" loads
     * /app/scripts/applets/embed.js.
     */
    public static final String SCRIPT_INCLUDE =
        "\n<script src=\"{0}/scripts/applets/embed.js\" " +
        "language=\"JavaScript\" type=\"text/javascript\"></script>";

    public static final String SCRIPT_OPEN_WRAPPER =
        "\n<script language=\"JavaScript\" type=\"text/javascript\">";

    public static final String SCRIPT_CLOSE_WRAPPER =
        "\n</script>";

    public static final String SCRIPT_PARAMS_ARRAY = "\nvar params = new Array();\n";

    /**
     * Pattern for one array entry: {0} is the escaped name and {1} the escaped value. This pattern
     * has no apostrophes, which MessageFormat would treat as quoting.
     */
    public static final String SCRIPT_PARAMS_FORMAT = "\nparams[\"{0}\"] = \"{1}\";";

    public static final String SCRIPT_LAUNCH_APPLET = "\ngetAppletTags(params);";

    /**
     * Each plug-in default below can be overridden by the system property named in its lookup.
     */
    public static String _pluginpage =
        System.getProperty("plugin.page", "http://java.sun.com/products/" +
                           "plugin/index.html");

    public static final String _type =
        System.getProperty("plugin.type", "application/x-java-applet;version=1.4.2");

    public static final String _classid =
        System.getProperty("plugin.classid",
                           "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93");

    public static String _noJavaErr =
        "Java enabled browser required to view this applet.";

    public static final String _pluginIEDownload =
        System.getProperty("plugin.iedownload",
                           "http://java.sun.com/products/plugin/" +
                           "autodl/jinstall-1_4_0-windows-i586.cab#Version=1,4,0,0");

    /**
     * Changes the caller's map in portlet mode, because name is overwritten with the generated
     * element id before the params loop runs.
     */
    public static String getEmbedStr(Map params) {
        String context = (String)params.get("context");
        // A missing context gives an empty prefix, so the include path starts at /scripts.
        context = context == null ? "" : context;

        Object [] contextArgs = { escapeHTML(context) };

        StringBuffer sb = new StringBuffer();

        boolean isPortlet = Boolean.parseBoolean((String)
                                                 params.get("isPortlet"));
        if (isPortlet) {
            String portletNamespace = (String)params.get("portletNamespace");
            String aelIndex = (String)params.get("aelIndex");
            String entityName = (String)params.get("EntityName");

            // For example, namespace "ns_" and aelIndex "3" give the element id "ns_3", which also
            // becomes the applet's name parameter.
            String indexedElementId = portletNamespace + aelIndex;
            sb.append("<div style=\"visibility:hidden;" +
                      "height:0px;font-size:0pt;\" id=\"" +
                      escapeHTML(indexedElementId) + "\">");
            sb.append(escapeHTML(entityName));
            sb.append("</div>");

            String styleId = portletNamespace + entityName;
            sb.append("<div id=\"" + escapeHTML(styleId) + "\">\n</div>");

            params.put("name", indexedElementId);
        }

        sb.append(MessageFormat.format(SCRIPT_INCLUDE, contextArgs));
        sb.append(SCRIPT_OPEN_WRAPPER);
        if (isPortlet) {
            String appletName = (String)params.get("name");
            // In the generated script, this reads the entity name from the hidden div created
            // above.
            sb.append("var entityName = document.getElementById('" +
                      escapeJS(appletName) + "').innerHTML;");
        }
        sb.append(SCRIPT_PARAMS_ARRAY);

        Set keyset = params.keySet();

        // Entries come out in the map's own iteration order.
        for (Iterator i = keyset.iterator(); i.hasNext(); ) {
            Object next = i.next();
            try {
                String parameName = next.toString();
                // In portlet mode EntityName is assigned from the JavaScript variable read from
                // the page, not written as a literal.
                if (isPortlet && "EntityName".equals(parameName)) {
                    sb.append("\nparams[\"" + escapeJS(parameName) +
                              "\"] = entityName;");
                    continue;
                }
                writeJSParam(parameName, params.get(next).toString(), sb);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        sb.append(SCRIPT_LAUNCH_APPLET);
        sb.append(SCRIPT_CLOSE_WRAPPER);

        return sb.toString();
    }

    /**
     * Returns a new mutable map on each call, so callers may add entries before passing it to
     * getEmbedStr.
     */
    public static Map getStandardParams() {
        HashMap params = new HashMap();

        params.put("classid", _classid);
        params.put("type", "" + _type);
        params.put("object.codebase", "" + _pluginIEDownload);
        params.put("align", "baseline");
        params.put("plugin.url", _pluginpage);

        params.put("context", "");

        // Only the exact property value "true" adds the portal prefix parameter, and it is added
        // with an empty value.
        if (System.getProperty("netcool.portal.enabled",
                               "false").equals("true")) {
            String portalPrependParamName =
                AppletConstants.get(AppletConstants.PORTAL_PREFIX_PARAMETER,
                                    "NCO");

            params.put(portalPrependParamName, "");
        }

        return params;
    }

    protected static void writeJSParam(String name, Object value,
                                       StringBuffer sb) {
        // Numbers and Dates are passed to MessageFormat unchanged; anything else is stringified
        // and escaped first.
        Object jsValue = (value instanceof Number ||
                          value instanceof java.util.Date)
            ? value : escapeJS(String.valueOf(value));
        Object [] entArgs = { escapeJS(name), jsValue };

        sb.append(MessageFormat.format(SCRIPT_PARAMS_FORMAT, entArgs));
    }

    private static String escapeJS(String s) {
        String str = String.valueOf(s);
        StringBuffer out = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' ||
                c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                out.append(String.format("\\u%04x", new Object[] { Integer.valueOf(c) }));
            }
            else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Encodes the five markup-significant characters as entities, so a context such as a"b becomes
     * a&quot;b; null becomes "null".
     */
    private static String escapeHTML(String s) {
        String str = String.valueOf(s);
        StringBuffer out = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
