/*
 * Prefixes the inherited frame URL with the context path, e.g. "/ctx" plus "/page.jsp" gives
 * "/ctx/page.jsp".
 */
package com.ibm.tivoli.ncw.portlet;

import com.ibm.tivoli.nam.portal.IFramePortlet;

import javax.portlet.RenderRequest;

public class NCWIFramePortlet extends IFramePortlet {
	protected String getUrl(RenderRequest renderRequest) {
		String url = super.getUrl(renderRequest);
		String contextPath = renderRequest.getContextPath();
		return contextPath + url;
	}
}
