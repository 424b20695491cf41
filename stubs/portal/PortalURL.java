/*
 * Stand-in for the portal server's portlet URL: a link back to the portal servlet,
 * /portal/TYPE/MODE/STATE?parameters, URL-encoded.
 */
package portal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;

class PortalURL implements PortletURL {

	private final String base;

	private final String type;

	private PortletMode mode;

	private WindowState state;

	private final Map parameters = new LinkedHashMap();

	PortalURL(HttpServletRequest request, String type, PortletMode mode, WindowState state) {
		this.base = request.getContextPath() + request.getServletPath() + "/";
		this.type = type;
		this.mode = mode;
		this.state = state;
	}

	public void setWindowState(WindowState state) {
		this.state = state;
	}

	public void setPortletMode(PortletMode mode) {
		this.mode = mode;
	}

	/**
	 * Null names or values pass unchecked here; the Portlet API throws IllegalArgumentException
	 * for them.
	 */
	public void setParameter(String name, String value) {
		parameters.put(name, new String[] { value });
	}

	public void setParameter(String name, String[] values) {
		parameters.put(name, values);
	}

	public void setParameters(Map parameters) {
		this.parameters.clear();
		this.parameters.putAll(parameters);
	}

	/**
	 * Ignores the flag, unlike the Portlet API, where setSecure asks for a URL using secure
	 * transport.
	 */
	public void setSecure(boolean secure) {
	}

	public String toString() {
		StringBuffer url = new StringBuffer(base + type + "/" + mode + "/" + state);
		char separator = '?';
		try {
			for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				String[] values = (String[]) entry.getValue();
				for (int j = 0; j < values.length; j++) {
					url.append(separator).append(URLEncoder.encode((String) entry.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(values[j], "UTF-8"));
					separator = '&';
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return url.toString();
	}
}
