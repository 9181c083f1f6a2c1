// Stand-in for the portal product's iframe portlet (com.ibm.tivoli.nam.portal), which is not
// available; only the members the project's portlets use.
package com.ibm.tivoli.nam.portal;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Shows a page in an iframe: the URL is the "url" preference or init parameter, with the query
 * parameters added; the height is the "height" preference (500 pixels), or the whole portlet when
 * "useCustomizer" is set.
 */
public class IFramePortlet extends DashboardPortlet
{
    protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException
    {
        response.setContentType("text/html");
        StringBuffer src = new StringBuffer(getUrl(request));
        Map parameters = getRequestQueryParameterMap(request);
        char separator = src.indexOf("?") == -1 ? '?' : '&';
        for (Iterator i = parameters.entrySet().iterator(); i.hasNext(); separator = '&')
        {
            Map.Entry entry = (Map.Entry) i.next();
            src.append(separator).append(encode((String) entry.getKey())).append('=').append(encode((String) entry.getValue()));
        }
        String height = getParameterValue("height", request, "500");
        if (Boolean.parseBoolean(getParameterValue("useCustomizer", request, "false")))
        {
            height = "100%";
        }
        PrintWriter out = response.getWriter();
        out.println("<iframe id=\"" + response.getNamespace() + "iframe\" src=\"" + src.toString().replace("&", "&amp;")
            + "\" width=\"100%\" height=\"" + height + "\" frameborder=\"0\"></iframe>");
    }

    /**
     * The page shown: the "url" preference, else the "url" init parameter.
     */
    protected String getUrl(RenderRequest request)
    {
        String url = getInitParameter("url");
        return getParameterValue("url", request, url == null ? "" : url);
    }

    /**
     * The parameters added to the URL's query; none here.
     */
    protected Map getRequestQueryParameterMap(RenderRequest request)
    {
        return new HashMap();
    }

    private static String encode(String value) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
