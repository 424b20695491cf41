package com.ibm.faces.portlet.httpbridge;

import javax.portlet.ActionRequest;

/**
 * The servlet request view of a portlet action request.
 */
public class ActionRequestWrapper extends PortletRequestWrapper {

	public ActionRequestWrapper(ActionRequest request) {
		super(request);
	}
}
