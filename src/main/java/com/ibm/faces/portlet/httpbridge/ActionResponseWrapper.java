package com.ibm.faces.portlet.httpbridge;

import javax.portlet.ActionResponse;

/**
 * The servlet response view of a portlet action response.
 */
public class ActionResponseWrapper extends PortletResponseWrapper {

	public ActionResponseWrapper(ActionResponse response) {
		super(response);
	}
}
