package com.ibm.faces.portlet.httpbridge;

import java.util.HashMap;

import javax.faces.context.ExternalContext;

/**
 * The request parameter map of an external context, but one that takes put, so that parameters
 * set by the portlet reach JSF's decode.
 */
public class PortletRequestParameterMap extends HashMap {

	public PortletRequestParameterMap(ExternalContext context) {
		super(context.getRequestParameterMap());
	}
}
