package com.ibm.faces.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import portal.Portal;

/**
 * Drives FacesPortlet over HTTP in the stand-in portal, with the example application.
 */
public class FacesPortletTest {

	/**
	 * Group 1 is the action attribute of the form with id greet, a portal action URL.
	 */
	private static final String FORM_ACTION = "<form id=\"greet\"[^>]* action=\"([^\"]+)\"";

	/**
	 * Group 1 is the first href containing next, query included.
	 */
	private static final String NEXT_LINK = "href=\"([^\"]*next[^\"]*)\"";

	private static Tomcat tomcat;

	private static String root;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back from the connector.
		tomcat = Portal.start(0);
		root = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** A new browser session for each test. */
	@Before
	public void newSession() {
		CookieHandler.setDefault(new CookieManager());
	}

	private static String fetch(String path, String form) throws Exception {
		// The connection uses the default CookieHandler, so it shares the current test's session,
		// and it follows the portal's redirect after an action, so the body read is the rendered
		// page.
		HttpURLConnection c = (HttpURLConnection) new URL(root + path).openConnection();
		if (form != null) {
			// Writing a body with doOutput set makes this a POST carrying the form.
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		// The path is the failure message, so a failed assertion names the URL.
		assertEquals(path, 200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read gives -1 at the end of the stream, which ends the loop; with a non-empty buffer it
		// never gives 0.
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		return body.toString("UTF-8");
	}

	private static String render(String mode) throws Exception {
		return fetch("/example/portal/render/" + mode, null);
	}

	/**
	 * Fails the test when the pattern is absent instead of returning null; only the first match's
	 * first group is returned.
	 */
	private static String find(String regex, String page) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	/** Submit the view page's form with the given name. */
	private static String greet(String name) throws Exception {
		String page = render("view/normal");
		String action = find(FORM_ACTION, page);
		// The name is appended without encoding, so callers pass text that needs none, such as
		// Alice or an empty string.
		return fetch(action, "greet=greet&greet%3Ago=Greet&greet%3Aname=" + name
				+ "&com.sun.faces.VIEW=" + find("name=\"com.sun.faces.VIEW\"[^>]* value=\"([^\"]+)\"", page));
	}

	@Test
	public void viewModeRendersTheViewPageThroughJsf() throws Exception {
		String page = render("view/normal");
		assertTrue(page, page.indexOf("<form id=\"greet\"") >= 0);
		assertTrue(page, page.indexOf("<input id=\"greet:name\"") >= 0);
	}

	@Test
	public void otherModesRenderTheirPagesAndMinimizedRendersNothing() throws Exception {
		assertTrue(render("edit/normal").indexOf("Edit mode page") >= 0);
		assertTrue(render("help/normal").indexOf("Help mode page") >= 0);
		assertTrue(render("config/normal").indexOf("Config mode page") >= 0);
		// A minimized window still gets the portal's portlet div, but the portlet writes nothing
		// inside it.
		assertTrue(render("view/minimized").indexOf("<div class=\"portlet\"></div>") >= 0);
	}

	@Test
	public void formActionNavigatesWithTheValueAndRequiredFieldKeepsTheViewPage() throws Exception {
		String page = greet("Alice");
		assertTrue(page, page.indexOf("Hello, Alice!") >= 0);
		// A fresh session makes the empty name post start from a new view rather than after the
		// earlier navigation.
		newSession();
		page = greet("");
		assertTrue(page, page.indexOf("<input id=\"greet:name\"") >= 0);
		assertFalse(page, page.indexOf("Greetings") >= 0);
	}

	@Test
	public void eachModeRemembersItsPage() throws Exception {
		// After the greet, view mode stays on the greetings page while edit mode keeps its own
		// page.
		greet("Bob");
		assertTrue(render("edit/normal").indexOf("Edit mode page") >= 0);
		assertTrue(render("view/normal").indexOf("<h2>Greetings</h2>") >= 0);
		// a view page carried into another mode gives way to that mode's page
		String page = render("edit/normal?javax.servlet.include.path_info=%2Fsecond.jsp"
				+ "&com.ibm.faces.portlet.mode=view");
		assertTrue(page, page.indexOf("Edit mode page") >= 0);
	}

	@Test
	public void propertyBrokerActionShowsTheTargetPage() throws Exception {
		String action = "/example/portal/action/view/normal?com.ibm.portal.propertybroker.action=";
		// GET on the action URL runs the action; the portal's redirect lands on the render, whose
		// body is checked.
		assertTrue(fetch(action + "showNext&city=Paris", null).indexOf("<h2>Next page</h2>") >= 0);
		// an action that no init-param names leaves the page as it was
		String page = fetch(action + "unknown", null);
		assertTrue(page, page.indexOf("<h2>Next page</h2>") >= 0);
		// In edit mode an unknown action leaves the edit page, so the kept page is held per mode.
		assertTrue(fetch(action.replaceFirst("view", "edit") + "unknown", null)
				.indexOf("Edit mode page") >= 0);
	}

	@Test
	public void portletVariablesRender() throws Exception {
		String page = render("view/normal");
		assertTrue(page, page.indexOf("Preference: Hello from the preferences") >= 0);
		assertTrue(page, page.indexOf("Config: Configured in portlet.xml") >= 0);
		assertTrue(page, page.indexOf("Context: The example team") >= 0);
		assertTrue(page, page.indexOf("User: .") >= 0);
		// The portal reads portal.user on each request, so only renders between here and the
		// finally see it.
		System.setProperty("portal.user", "alice");
		try {
			assertTrue(render("view/normal").indexOf("User: alice.") >= 0);
		} finally {
			System.clearProperty("portal.user");
		}
		// The next link comes from the page rendered before portal.user was set.
		String next = fetch(find(NEXT_LINK, page), null);
		assertTrue(next, next.indexOf("Topic: faces.") >= 0);
	}

	@Test
	public void urlsInTheMarkupGoThroughThePortal() throws Exception {
		String page = render("view/normal");
		// Form actions and links become portal action and render URLs with the JSP path as an
		// encoded include path_info parameter; mailto links stay as written and the image keeps
		// its context path and query.
		assertEquals("/example/portal/action/view/normal?javax.servlet.include.path_info=%2Fview.jsp",
				find(FORM_ACTION, page));
		assertEquals("/example/portal/render/view/normal?javax.servlet.include.path_info=%2Fnext.jsp"
				+ "&print=&topic=faces&large=", find(NEXT_LINK, page));
		assertTrue(page, page.indexOf("href=\"mailto:portal@example.com\"") >= 0);
		String image = find("<img src=\"([^\"]+)\"", page);
		assertTrue(image, image.startsWith("/example/images/blank.gif") && image.endsWith("?size=1"));
	}
}
