/*
 * Stand-in for the portal server: runs the one portlet that WEB-INF/portlet.xml names. A render
 * URL (/portal/render/MODE/STATE?params) renders it inside a plain HTML page that links each
 * mode; an action URL (/portal/action/MODE/STATE?params) calls processAction and then, unless the
 * portlet redirected, redirects to the render URL that the action set.
 */
package portal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalServlet extends HttpServlet {

	private static final String[] MODES = { "view", "edit", "help", "config" };

	private final Map initParameters = new HashMap();

	private final Map preferences = new HashMap();

	private String title;

	private PortletContext portletContext;

	private Portlet portlet;

	/**
	 * Read WEB-INF/portlet.xml, create the portlet and initialize it.
	 */
	public void init() throws ServletException {
		try {
			// Only the first portlet element is read; a real portal deploys every portlet that
			// portlet.xml declares.
			Element portletElement = (Element) DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(getServletContext()
							.getResourceAsStream("/WEB-INF/portlet.xml"))
					.getElementsByTagName("portlet").item(0);
			NodeList params = portletElement.getElementsByTagName("init-param");
			for (int i = 0; i < params.getLength(); i++)
				initParameters.put(text(params.item(i), "name"), text(params.item(i), "value"));
			NodeList prefs = portletElement.getElementsByTagName("preference");
			for (int i = 0; i < prefs.getLength(); i++) {
				NodeList values = ((Element) prefs.item(i)).getElementsByTagName("value");
				String[] strings = new String[values.getLength()];
				for (int j = 0; j < strings.length; j++)
					strings[j] = values.item(j).getTextContent().trim();
				preferences.put(text(prefs.item(i), "name"), strings);
			}
			title = text(portletElement, "title");
			portletContext = new PortalContext(getServletContext());
			portlet = (Portlet) getServletContext().getClassLoader().loadClass(
					text(portletElement, "portlet-class")).newInstance();
			portlet.init(new PortletConfig() {
				// Gives the title element, unlike a real portal, which returns the portlet-name
				// from portlet.xml.
				public String getPortletName() {
					return title;
				}

				public PortletContext getPortletContext() {
					return portletContext;
				}

				// The locale is ignored and the bundle holds only the title key, whereas a real
				// portal loads the portlet's resource bundle for that locale.
				public ResourceBundle getResourceBundle(Locale locale) {
					return new ListResourceBundle() {
						protected Object[][] getContents() {
							return new Object[][] { { "javax.portlet.title", title } };
						}
					};
				}

				public String getInitParameter(String name) {
					return (String) initParameters.get(name);
				}

				public Enumeration getInitParameterNames() {
					return Collections.enumeration(initParameters.keySet());
				}
			});
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private static String text(Object element, String tag) {
		return ((Element) element).getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String path = request.getPathInfo();
		String[] parts = (path == null || path.equals("/") ? "/render/view/normal" : path).split("/");
		PortletCall call = new PortletCall(request, response, new PortletMode(parts[2]),
				new WindowState(parts[3]), preferences);
		// User info comes only from the portal.user system property, read per request and holding
		// just the login id, unlike a real portal, which takes it from the logged-in user.
		String user = System.getProperty("portal.user");
		if (user != null && user.length() > 0)
			request.setAttribute(PortletRequest.USER_INFO, Collections.singletonMap(
					"user.login.id", user));
		try {
			if (parts[1].equals("action")) {
				portlet.processAction((ActionRequest) call.proxy(ActionRequest.class),
						(ActionResponse) call.proxy(ActionResponse.class));
				if (!response.isCommitted())
					response.sendRedirect(call.renderURL().toString());
				return;
			}
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print("<html><head><title>" + title + "</title></head><body><p>");
			for (int i = 0; i < MODES.length; i++)
				out.print("<a href=\"" + new PortalURL(request, "render", new PortletMode(MODES[i]),
						call.state) + "\">" + MODES[i] + "</a> ");
			out.print("</p><div class=\"portlet\">");
			portlet.render((RenderRequest) call.proxy(RenderRequest.class),
					(RenderResponse) call.proxy(RenderResponse.class));
			out.print("</div></body></html>");
		} catch (PortletException e) {
			throw new ServletException(e);
		}
	}
}
