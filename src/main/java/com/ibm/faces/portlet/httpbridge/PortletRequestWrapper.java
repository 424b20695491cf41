package com.ibm.faces.portlet.httpbridge;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Presents the portal's portlet request as the servlet request that a servlet-based JSF
 * implementation expects. Attributes set during this request are also kept in a local map, so
 * that an action can hand its request scope on to the render that follows.
 */
public class PortletRequestWrapper extends HttpServletRequestWrapper {

	/** The portlet context, used to dispatch to the pages. */
	private PortletContext portletContext = null;

	/** The attributes set during this request. */
	private Map localMap = new HashMap();

	/**
	 * @param request
	 *            The portal's portlet request, which is also an HttpServletRequest
	 */
	public PortletRequestWrapper(PortletRequest request) {
		super((HttpServletRequest) request);
	}

	/**
	 * Keep the portlet context for getRequestDispatcher.
	 */
	public void setPortletContext(PortletContext portletContext) {
		this.portletContext = portletContext;
	}

	/**
	 * A dispatcher whose forward and include both include the page through the portlet
	 * context, since a portlet may only include.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return new PortletContextWrapper(portletContext).getRequestDispatcher(path);
	}

	public Object getAttribute(String name) {
		if (localMap.containsKey(name))
			return localMap.get(name);
		return super.getAttribute(name);
	}

	public void setAttribute(String name, Object o) {
		localMap.put(name, o);
		super.setAttribute(name, o);
	}

	public void removeAttribute(String name) {
		localMap.remove(name);
		super.removeAttribute(name);
	}

	public Enumeration getAttributeNames() {
		Set names = new HashSet(localMap.keySet());
		names.addAll(Collections.list(super.getAttributeNames()));
		return Collections.enumeration(names);
	}

	/**
	 * Return the attributes set during this request.
	 */
	public Map getLocalMap() {
		return localMap;
	}

	/**
	 * Add the attributes saved by an action; a null map adds nothing.
	 */
	public void addLocalMap(Map map) {
		if (map != null)
			localMap.putAll(map);
	}
}
