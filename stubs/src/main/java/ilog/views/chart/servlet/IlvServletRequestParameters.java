// Stand-in for the commercial ILOG JViews chart library
// (ilog.views.chart.servlet.IlvServletRequestParameters): the request a chart image is drawn for,
// with the image size from its "width" and "height" parameters (400 x 300 when absent).
package ilog.views.chart.servlet;

import javax.servlet.http.HttpServletRequest;

public class IlvServletRequestParameters
{
    private final HttpServletRequest _request;

    public IlvServletRequestParameters(HttpServletRequest request)
    {
        _request = request;
    }

    public HttpServletRequest getServletRequest()
    {
        return _request;
    }

    public int getWidth()
    {
        return size("width", 400);
    }

    public int getHeight()
    {
        return size("height", 300);
    }

    private int size(String name, int defaultValue)
    {
        String value = _request.getParameter(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
