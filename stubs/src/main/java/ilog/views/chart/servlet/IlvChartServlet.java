// Stand-in for the commercial ILOG JViews chart library
// (ilog.views.chart.servlet.IlvChartServlet): the base of chart image servlets, which answer GET
// requests through an IlvChartServletSupport of their own.
package ilog.views.chart.servlet;

import javax.servlet.http.HttpServlet;

public abstract class IlvChartServlet extends HttpServlet
{
}
