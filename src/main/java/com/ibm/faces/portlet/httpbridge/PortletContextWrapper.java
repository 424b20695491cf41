/*
 * Adapts a portlet context to the servlet context interface: attribute, resource, version and log
 * calls pass straight through, init parameter lookup falls back to a portlet config handed in
 * after construction, and the request dispatcher peels servlet wrappers off the request and
 * response to reach the portal's objects before including through the portlet context.
 * setPortletConfig must come before getInitParameter for the fallback to apply; until then only
 * context parameters are found.
 */
package com.ibm.faces.portlet.httpbridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

/**
 * Presents a portlet context as the servlet context that a servlet-based JSF implementation
 * expects. Each method goes to the portlet context's counterpart; those with none return null or
 * an empty enumeration.
 */
public class PortletContextWrapper implements ServletContext {

	/**
	 * Target of every delegating method; set only by the constructor.
	 */
	private PortletContext portletContext = null;

	/**
	 * Null until setPortletConfig is called; while null, getInitParameter sees only context
	 * parameters.
	 */
	private PortletConfig portletConfig = null;

	public PortletContextWrapper(PortletContext portletContext) {
		this.portletContext = portletContext;
	}

	/**
	 * Keep the portlet config, whose init parameters serve as JSF settings for this portlet.
	 */
	public void setPortletConfig(PortletConfig portletConfig) {
		this.portletConfig = portletConfig;
	}

	/**
	 * The portlet context's value, else the portlet config's init parameter of that name.
	 */
	public String getInitParameter(String name) {
		// A context parameter wins over a config parameter of the same name: with X in both, the
		// context value is returned and the config is never asked.
		String value = portletContext.getInitParameter(name);
		if (value == null && portletConfig != null)
			value = portletConfig.getInitParameter(name);
		return value;
	}

	/**
	 * A dispatcher whose forward and include both include the page through the portlet
	 * context, with the portlet request and response found under the servlet wrappers.
	 */
	public RequestDispatcher getRequestDispatcher(final String path) {
		// Each dispatcher is bound to the one path it was made for; nothing is looked up until
		// include runs.
		return new RequestDispatcher() {
			public void forward(ServletRequest request, ServletResponse response)
					throws ServletException, IOException {
				// Forward is carried out as an include, with no reset of the response first, so
				// output written before the forward stays ahead of the page.
				include(request, response);
			}

			public void include(ServletRequest request, ServletResponse response)
					throws ServletException, IOException {
				// Unwraps every layer, for example a RenderRequestWrapper around the portal's
				// request, down to the innermost object; that object must be a render request and
				// response, or the casts below fail with ClassCastException.
				while (request instanceof ServletRequestWrapper)
					request = ((ServletRequestWrapper) request).getRequest();
				while (response instanceof ServletResponseWrapper)
					response = ((ServletResponseWrapper) response).getResponse();
				try {
					portletContext.getRequestDispatcher(path).include(
							(RenderRequest) request, (RenderResponse) response);
				} catch (PortletException e) {
					// PortletException is rethrown as ServletException with its cause kept, since
					// this method may only declare servlet exceptions; IOException passes through
					// as is.
					throw new ServletException(e.getMessage(), e);
				}
			}
		};
	}

	public Object getAttribute(String name) {
		return portletContext.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return portletContext.getAttributeNames();
	}

	public void setAttribute(String name, Object value) {
		portletContext.setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		portletContext.removeAttribute(name);
	}

	public Enumeration getInitParameterNames() {
		return portletContext.getInitParameterNames();
	}

	public int getMajorVersion() {
		return portletContext.getMajorVersion();
	}

	public int getMinorVersion() {
		return portletContext.getMinorVersion();
	}

	public String getMimeType(String file) {
		return portletContext.getMimeType(file);
	}

	public String getRealPath(String path) {
		return portletContext.getRealPath(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return portletContext.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return portletContext.getResourceAsStream(path);
	}

	public Set getResourcePaths(String path) {
		return portletContext.getResourcePaths(path);
	}

	public String getServerInfo() {
		return portletContext.getServerInfo();
	}

	public String getServletContextName() {
		return portletContext.getPortletContextName();
	}

	public void log(String msg) {
		portletContext.log(msg);
	}

	/**
	 * The deprecated servlet form log(Exception, String) takes its arguments in the opposite order
	 * to the portlet log(String, Throwable).
	 */
	public void log(Exception exception, String msg) {
		portletContext.log(msg, exception);
	}

	public void log(String msg, Throwable throwable) {
		portletContext.log(msg, throwable);
	}

	/**
	 * Servlet lookups have no portlet counterpart, so these answer null, or for the enumerations
	 * an empty one made anew on each call.
	 */
	public ServletContext getContext(String uripath) {
		return null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	public Servlet getServlet(String name) {
		return null;
	}

	public Enumeration getServlets() {
		return Collections.enumeration(Collections.EMPTY_LIST);
	}

	public Enumeration getServletNames() {
		return Collections.enumeration(Collections.EMPTY_LIST);
	}
}
