/*
 * Holds shared string keys for request attributes, parameters, factories and portlet mode names
 * used across the portlet bridge. The wrapper uses SERVLET_PATH_INFO and SERVLET_REQUEST_URI to
 * pass and resolve target paths.
 */
package com.ibm.faces.portlet.util;

public class PortletConstants
{
	public final static String LIFECYCLE_ID_ATTR = "com.sun.faces.lifecycle.LIFECYCLE_ID";
	
	public final static String CONTEXT_FACTORY = "com.ibm.faces.CONTEXT_FACTORY";
	
	public final static String LIFECYCLE_FACTORY = "com.ibm.faces.LIFECYCLE_FACTORY";
	
	public final static String FACES_CONTEXT_ATTR = "com.ibm.faces.FACES_CONTEXT";
	
	public final static String REQUEST_MAP_ATTR = "com.ibm.faces.REQUEST_MAP.";
	
	/**
	 * The wrapper uses this key both as a request attribute name and as the URL parameter name
	 * that carries the target path.
	 */
	public final static String SERVLET_PATH_INFO = "javax.servlet.include.path_info";
	
    /**
     * The folder part of this attribute's value is the base for resolving relative resource URLs.
     */
    public final static String SERVLET_REQUEST_URI = "javax.servlet.include.request_uri";
    
    public final static String PAGE_ATTR = "com.ibm.faces.portlet.page.";
    
    public final static String  VIEW_MODE = "view"; 
    
    public final static String  EDIT_MODE = "edit";
    
    /**
     * The configure mode name is "config", not the full word.
     */
    public final static String  CONFIGURE_MODE = "config";
    
    public final static String  HELP_MODE = "help";
    
    public final static String MODE_ATTR = "com.ibm.faces.portlet.mode";
    
    public final static String FACES_ACTION = "com.ibm.faces.portlet.ACTION";
    
    public final static String ACTION_EVENT = "com.ibm.faces.portlet.ACTION_EVENT";
    
    /**
     * Derived from the class name when the class loads, giving
     * "com.ibm.faces.portlet.util.PortletConstants_LIFECYCLE_RUN".
     */
    public final static String LIFECYCLE_RUN = PortletConstants.class.getName()+"_LIFECYCLE_RUN";
    
    public final static String PORTLET_VIEW_ID = "view";
    
    public final static String CURRENT_PORTLET_ID = "com.ibm.faces.portlet.CURRENT_PORTLET_ID";
    
}
