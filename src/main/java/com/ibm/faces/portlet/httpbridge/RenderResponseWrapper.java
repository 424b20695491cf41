package com.ibm.faces.portlet.httpbridge;

import javax.portlet.RenderResponse;

/**
 * The servlet response view of a portlet render response.
 */
public class RenderResponseWrapper extends PortletResponseWrapper {

	public RenderResponseWrapper(RenderResponse response) {
		super(response);
	}
}
