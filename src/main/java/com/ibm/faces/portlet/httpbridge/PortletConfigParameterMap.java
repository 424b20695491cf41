/*
 * Copies each init parameter name and value of a portlet config into this map once, when it is
 * built; the map then stands alone.
 */
package com.ibm.faces.portlet.httpbridge;

import java.util.Enumeration;
import java.util.HashMap;

import javax.portlet.PortletConfig;

/**
 * The portlet's init parameters by name.
 */
public class PortletConfigParameterMap extends HashMap {

	public PortletConfigParameterMap(PortletConfig config) {
		Enumeration names = config.getInitParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			put(name, config.getInitParameter(name));
		}
	}
}
