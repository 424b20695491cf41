package com.ibm.faces.portlet.httpbridge;

import javax.portlet.PortletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Presents the portal's portlet response as the servlet response that a servlet-based JSF
 * implementation expects.
 */
public class PortletResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * @param response
	 *            The portal's portlet response, which is also an HttpServletResponse
	 */
	public PortletResponseWrapper(PortletResponse response) {
		super((HttpServletResponse) response);
	}
}
