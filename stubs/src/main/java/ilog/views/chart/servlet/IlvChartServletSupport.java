// Stand-in for the commercial ILOG JViews chart library
// (ilog.views.chart.servlet.IlvChartServletSupport): answers a request with a PNG of the chart
// that getChart builds for it, or with 404 when it builds none.
package ilog.views.chart.servlet;

import ilog.views.chart.IlvChart;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class IlvChartServletSupport
{
    protected abstract IlvChart getChart(IlvServletRequestParameters params);

    public boolean handleRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        IlvServletRequestParameters params = new IlvServletRequestParameters(req);
        IlvChart chart = getChart(params);
        if (chart == null)
        {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "No chart for this request");
            return false;
        }
        res.setContentType("image/png");
        ImageIO.write(chart.toImage(params.getWidth(), params.getHeight()), "png", res.getOutputStream());
        return true;
    }
}
