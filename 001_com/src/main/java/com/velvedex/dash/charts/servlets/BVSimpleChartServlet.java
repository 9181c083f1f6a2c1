package com.velvedex.dash.charts.servlets;

import com.velvedex.wave.servlets.NCOServletConstants;
import com.velvedex.wave.utility.Utility;

import ilog.views.chart.servlet.IlvChartServlet;
import ilog.views.chart.servlet.IlvChartServletSupport;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Chart servlet that sends no-cache headers and passes GET requests to a BVChartServletSupport
 * created once in init.
 */
public class BVSimpleChartServlet extends IlvChartServlet implements NCOServletConstants {
	protected IlvChartServletSupport _chartServletSupport = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The support is created after super.init so that getServletConfig() returns the config
		// that was passed in.
		setChartServletSupport(new BVChartServletSupport(getServletConfig()));
	}

	/**
	 * Called by the server (via the service method) to allow a servlet to handle a GET request.
	 *
	 * @param req The servlet request object.
	 * @exception ServletException is thrown if the servlet request could not be handled.
	 * @exception IOException is thrown if the servlet response could not be sent to the client.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Every Throwable is caught, including errors; it is logged and an error status is sent
		// if the response has not yet been committed.
		try {
			setNoCache(res);
			createServletSupport().handleRequest(req, res);

		} catch (Throwable Th) {
			Utility.printStackTrace(Th);
			if (!res.isCommitted()) {
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	public HttpServletResponse setNoCache(HttpServletResponse res) {
		/** @todo cope with "surrogates" user agents which ignore the "no-cache" and "Pragma" request. */
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		return res;
	}

	protected void setChartServletSupport(IlvChartServletSupport chartServletSupport) {
		this._chartServletSupport = chartServletSupport;
	}

	protected IlvChartServletSupport getChartServletSupport() {
		return this._chartServletSupport;
	}

	/**
	 * Subclasses can override this to return a different support for each request; here the shared
	 * instance is returned.
	 */
	protected IlvChartServletSupport createServletSupport() {
		return getChartServletSupport();
	}
}
