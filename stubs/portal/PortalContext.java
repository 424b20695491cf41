/*
 * Stand-in for the portal server's portlet context, backed by the web application's servlet
 * context. Its request dispatcher includes the page through Tomcat with the HTTP request and
 * response of the call, and sets javax.servlet.include.request_uri on the portlet request while
 * it does.
 */
package portal;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

class PortalContext implements PortletContext {

	private static final String REQUEST_URI = "javax.servlet.include.request_uri";

	private final ServletContext context;

	PortalContext(ServletContext context) {
		this.context = context;
	}

	public PortletRequestDispatcher getRequestDispatcher(final String path) {
		return new PortletRequestDispatcher() {
			public void include(RenderRequest request, RenderResponse response)
					throws PortletException, IOException {
				// Accepts only requests that are proxies made by PortletCall, unlike a real portal
				// dispatcher.
				PortletCall call = (PortletCall) Proxy.getInvocationHandler(request);
				call.request.setAttribute(REQUEST_URI, context.getContextPath() + path);
				try {
					context.getRequestDispatcher(path).include(call.request, call.response);
				} catch (ServletException e) {
					throw new PortletException(e);
				} finally {
					call.request.removeAttribute(REQUEST_URI);
				}
			}
		};
	}

	/**
	 * Throws here, unlike the Portlet API, where getNamedDispatcher returns null when no
	 * dispatcher can be given.
	 */
	public PortletRequestDispatcher getNamedDispatcher(String name) {
		throw new UnsupportedOperationException("getNamedDispatcher");
	}

	public String getServerInfo() {
		return context.getServerInfo();
	}

	public InputStream getResourceAsStream(String path) {
		return context.getResourceAsStream(path);
	}

	/**
	 * Fixed at 1.0 here rather than asked of a container.
	 */
	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public String getMimeType(String file) {
		return context.getMimeType(file);
	}

	public String getRealPath(String path) {
		return context.getRealPath(path);
	}

	public Set getResourcePaths(String path) {
		return context.getResourcePaths(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return context.getResource(path);
	}

	public Object getAttribute(String name) {
		return context.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return context.getAttributeNames();
	}

	public String getInitParameter(String name) {
		return context.getInitParameter(name);
	}

	public Enumeration getInitParameterNames() {
		return context.getInitParameterNames();
	}

	public void log(String msg) {
		context.log(msg);
	}

	public void log(String msg, Throwable throwable) {
		context.log(msg, throwable);
	}

	public void removeAttribute(String name) {
		context.removeAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		context.setAttribute(name, value);
	}

	public String getPortletContextName() {
		return context.getServletContextName();
	}
}
