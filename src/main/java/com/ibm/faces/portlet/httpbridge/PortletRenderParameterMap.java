package com.ibm.faces.portlet.httpbridge;

import java.util.Enumeration;
import java.util.HashMap;

import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/**
 * The request's parameters, one value a name. A put during an action also sets that render
 * parameter for the render that follows.
 */
public class PortletRenderParameterMap extends HashMap {

	private PortletResponse response = null;

	public PortletRenderParameterMap(PortletRequest request, PortletResponse response) {
		this.response = response;
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			super.put(name, request.getParameter(name));
		}
	}

	public Object put(Object key, Object value) {
		if (response instanceof ActionResponse)
			((ActionResponse) response).setRenderParameter((String) key, (String) value);
		return super.put(key, value);
	}
}
