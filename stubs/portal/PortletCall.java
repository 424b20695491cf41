/*
 * Stand-in for the portal server's portlet request, response and preferences of one call. The
 * request and response are proxies that are both Tomcat's servlet object and the portlet one:
 * the methods that the servlet interfaces declare go to Tomcat's object, the portlet ones are
 * answered here.
 */
package portal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class PortletCall implements InvocationHandler {

	/** The portlet window's namespace. */
	static final String NAMESPACE = "pw1";

	final HttpServletRequest request;

	final HttpServletResponse response;

	PortletMode mode;

	WindowState state;

	private final Map renderParameters = new HashMap();

	private final Map preferences;

	PortletCall(HttpServletRequest request, HttpServletResponse response, PortletMode mode,
			WindowState state, Map preferences) {
		this.request = request;
		this.response = response;
		this.mode = mode;
		this.state = state;
		this.preferences = preferences;
	}

	/**
	 * A portlet request or response of the given type, also Tomcat's servlet object.
	 */
	Object proxy(Class portletType) {
		Class servletType = PortletRequest.class.isAssignableFrom(portletType)
				? HttpServletRequest.class : HttpServletResponse.class;
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { portletType,
				servletType }, this);
	}

	/**
	 * The render URL that an action leads to.
	 */
	PortalURL renderURL() {
		PortalURL url = new PortalURL(request, "render", mode, state);
		url.setParameters(renderParameters);
		return url;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		Object target = proxy instanceof HttpServletRequest ? (Object) request : response;
		try {
			if (!(proxy instanceof PortletPreferences))
				return target.getClass().getMethod(name, method.getParameterTypes())
						.invoke(target, args);
		} catch (NoSuchMethodException e) {
			// a portlet method, answered below
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if (name.equals("getPortletMode"))
			return mode;
		if (name.equals("getWindowState"))
			return state;
		if (name.equals("setPortletMode"))
			mode = (PortletMode) args[0];
		else if (name.equals("setWindowState"))
			state = (WindowState) args[0];
		else if (name.equals("getPreferences"))
			return Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { PortletPreferences.class }, this);
		else if (name.equals("getMap"))
			return Collections.unmodifiableMap(preferences);
		else if (name.equals("getNamespace"))
			return NAMESPACE;
		else if (name.equals("createActionURL"))
			return new PortalURL(request, "action", mode, state);
		else if (name.equals("createRenderURL"))
			return new PortalURL(request, "render", mode, state);
		else if (name.equals("setRenderParameter"))
			renderParameters.put(args[0], args[1] instanceof String
					? new String[] { (String) args[1] } : args[1]);
		else if (name.equals("setRenderParameters")) {
			renderParameters.clear();
			renderParameters.putAll((Map) args[0]);
		} else if (!name.equals("setTitle"))
			throw new UnsupportedOperationException(name);
		return null;
	}
}
