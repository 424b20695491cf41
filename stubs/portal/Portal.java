/*
 * Stand-in for the portal server that the bridge was written for, which cannot be had: an
 * embedded Tomcat 9 on 127.0.0.1 that serves the example portlet application (example/) with a
 * portal servlet at /example/portal. The port is the system property portal.port (default 8080,
 * 0 picks a free one).
 */
package portal;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public class Portal {

	/**
	 * Start Tomcat with the example application and the portal servlet.
	 */
	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("portal").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addWebapp("/example", new File("example").getAbsolutePath());
		Tomcat.addServlet(context, "portal", new PortalServlet()).setLoadOnStartup(1);
		context.addServletMappingDecoded("/portal/*", "portal");
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start(Integer.getInteger("portal.port", 8080).intValue());
		System.out.println("Portal at http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
				+ "/example/portal");
		tomcat.getServer().await();
	}
}
