package com.ibm.faces.portlet.httpbridge;

import javax.portlet.RenderRequest;

/**
 * The servlet request view of a portlet render request.
 */
public class RenderRequestWrapper extends PortletRequestWrapper {

	public RenderRequestWrapper(RenderRequest request) {
		super(request);
	}
}
