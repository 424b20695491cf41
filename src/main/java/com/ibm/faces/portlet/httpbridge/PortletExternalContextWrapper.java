/*
 * Adapts a JSF ExternalContext to a portlet environment: most calls pass straight to the wrapped
 * context, while request and response lookups strip servlet wrapper layers to reach the underlying
 * portlet objects. URL encoding turns faces paths into portlet action or render URLs that carry
 * the target path as a parameter under SERVLET_PATH_INFO. getRequestPathInfo reads that path back
 * from the request attributes or parameters and strips the same prefixes. The parameter,
 * render-parameter and config maps are built on first use and then cached for the life of this
 * wrapper.
 */
package com.ibm.faces.portlet.httpbridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponseWrapper;

import com.ibm.faces.portlet.util.PortletConstants;

public class PortletExternalContextWrapper extends ExternalContext 
{
    /**
     * Wrapped context that every delegating method forwards to; it also supplies the raw request
     * and response objects that get unwrapped below.
     */
    private ExternalContext context = null;
    private PortletConfig portletConfig = null;
    /**
     * The three maps below start empty and are each created on their first getter call, then
     * reused by later calls on this instance.
     */
    private Map requestParameterMap = null;
    private Map renderParameterMap = null;
    private Map configParameterMap;
	
    public PortletExternalContextWrapper(ExternalContext extContext, PortletConfig portletConfig)
    {
        this.context= extContext;
        this.portletConfig = portletConfig;
    }
	
    /**
     * Unwraps nested HttpServletResponseWrapper layers until reaching an object that is not a
     * wrapper, and returns it only if it is a PortletResponse; anything else yields null.
     */
    public PortletResponse getPortletResponse()
    {
		Object response = context.getResponse();
		while(response instanceof HttpServletResponseWrapper) {
			response = ((HttpServletResponseWrapper) response).getResponse();
		}
		if(response instanceof PortletResponse) {
			return (PortletResponse) response;
		}
		return null;
    }

    /**
     * Same unwrapping as getPortletResponse, applied to the request; returns null when the
     * innermost object is not a PortletRequest.
     */
    public PortletRequest getPortletRequest()
    {
		Object request = context.getRequest();
		while(request instanceof HttpServletRequestWrapper) {
			request = ((HttpServletRequestWrapper) request).getRequest();
		}
		if(request instanceof PortletRequest) {
			return (PortletRequest) request;
		}
		return null; 
    }

    public void dispatch(String path) throws IOException {
        context.dispatch(path);
    }

    /**
     * Strips the context path and then the fixed servlet path, so with context path "/app" the URL
     * "/app/portlet/page.jsp" becomes "/page.jsp", which then rides on a new action URL as the
     * SERVLET_PATH_INFO parameter.
     */
    public String encodeActionURL(String url) {
        String encodedURL = url;
        if (encodedURL.startsWith(getRequestContextPath())) {
            encodedURL = encodedURL.substring(getRequestContextPath().length());
        }
        if (encodedURL.startsWith(getRequestServletPath())) {
            encodedURL = encodedURL.substring(getRequestServletPath().length());
        }
        
        // The cast means this only works while the current response is a RenderResponse.
        PortletURL pURL = ((RenderResponse)getPortletResponse()).createActionURL();
        if (encodedURL != null) {
            pURL.setParameter(PortletConstants.SERVLET_PATH_INFO ,encodedURL);
        }
        return pURL.toString();
    }

    
    /**
     * Prefixing with the portlet namespace keeps the name distinct from names used by other
     * portlets on the same page.
     */
    public String encodeNamespace(String name) {
        String namespace =  ((RenderResponse)getPortletResponse()).getNamespace();
        
        return namespace + name;
    }

    public String encodeResourceURL(String url) {
        String encodedURL = url;
        // A URL with a scheme such as "mailto:x" is returned unchanged, while "http" and "https"
        // both pass the startsWith test and continue.
        String protocol = getURLProtocol(encodedURL);
        if (protocol != null && (!protocol.startsWith("http"))) {
            return encodedURL;
        }
        String queryParameters = null;
        // Without "//" the URL has no host part and is handled as a local path.
        if (encodedURL.indexOf("//") == -1) {
            
        	// The test is i > 0, so a URL that begins with '?' keeps its query in the path.
        	int i = encodedURL.indexOf('?');
        	if (i > 0) {
        		queryParameters = encodedURL.substring(i+1);
        		encodedURL = encodedURL.substring(0, i);
        	}
            // JSP targets become portlet render URLs that carry the stripped path plus each query
            // pair as a render parameter, instead of plain encoded links.
            if (encodedURL.endsWith(".jsp")) {
                if (encodedURL.startsWith(getRequestContextPath())) {
                    encodedURL = encodedURL.substring(getRequestContextPath().length());
                }
                if (encodedURL.startsWith(getRequestServletPath())) {
                    encodedURL = encodedURL.substring(getRequestServletPath().length());
                }
                PortletURL pURL = ((RenderResponse)getPortletResponse()).createRenderURL();
                if (encodedURL != null) {
                    pURL.setParameter(PortletConstants.SERVLET_PATH_INFO ,encodedURL);
                }
                // add query parameters
                if (queryParameters != null && queryParameters.indexOf("=") > -1) {
                	// parameters are separated by ampersand		   	                	    
                    int pos1=0, pos2=0;
                    String key = null, value = null;
                    // Walks the query pair by pair: "a=1&b&c=3" sets a="1", b="" and c="3", and
                    // the loop ends once no '&' remains after a pair.
                    while (pos1>-1) {
                         pos2 = queryParameters.indexOf("=", pos1);
                         int amp = queryParameters.indexOf("&", pos1);
                         if (pos2 == -1 || (amp > -1 && amp < pos2)) {
                             // a parameter without '=' gets an empty value
                             pURL.setParameter(queryParameters.substring(pos1, amp == -1 ? queryParameters.length() : amp), "");
                             pos1 = (amp == -1) ? -1 : amp + 1;
                             continue;
                         }
                         key = queryParameters.substring(pos1, pos2);
		                  pos1 = amp;
		                  if (pos1 == -1) {
			                   value = queryParameters.substring(pos2+1);
		                  } else {
			                   value = queryParameters.substring(pos2+1, pos1);
		                       pos1++;
		                  }
		                  pURL.setParameter(key, value);
                    }
                }
                return pURL.toString();
            }
        }
        // Relative paths are resolved against the folder of the included request URI, so URI
        // "/app/pages/view.jsp" and "img/a.gif" give "/app/pages/img/a.gif".
        if (!encodedURL.startsWith("/") && encodedURL.indexOf(':') == -1) {
            String requestPath = (String) ((RenderRequest)getPortletRequest()).getAttribute(PortletConstants.SERVLET_REQUEST_URI);
            int lastSlash = requestPath.lastIndexOf("/");
            encodedURL = requestPath.substring(0, lastSlash + 1) +  encodedURL;
        }
        // Non-JSP local URLs get their query string back before the render response encodes them.
        if (queryParameters != null) {
            encodedURL = encodedURL + "?" + queryParameters;
        }
        return ((RenderResponse)getPortletResponse()).encodeURL(encodedURL);
    }

    public Map getApplicationMap() {
        return context.getApplicationMap();
    }

    public String getAuthType() {
        return context.getAuthType();
    }

    public Object getContext() {
        return context.getContext();
    }

    public String getInitParameter(String name) {
        return context.getInitParameter(name);
    }

    public Map getInitParameterMap() {
        return context.getInitParameterMap();
    }

    
    public String getRemoteUser() {
        return context.getRemoteUser();
    }

    /**
     * Returns the unwrapped portlet request, not the wrapped context's request object, and null
     * when no portlet request is underneath.
     */
    public Object getRequest() {
        return this.getPortletRequest();
    }
    
    public String getRequestContextPath() {
        return context.getRequestContextPath();
    }
    
    public Map getRequestCookieMap() {
        return context.getRequestCookieMap();
    }

    public Map getRequestHeaderMap() {
        return context.getRequestHeaderMap();
    }

    public Map getRequestHeaderValuesMap() {
        return context.getRequestHeaderValuesMap();
    }

    public Locale getRequestLocale() {
        return context.getRequestLocale();
    }

    public Iterator getRequestLocales() {
        return context.getRequestLocales();
    }

    public Map getRequestMap() {
        return context.getRequestMap();
    }

    /**
     * Built from the wrapped context on first call, then the same instance is returned on every
     * later call.
     */
    public Map getRequestParameterMap() {
        if (requestParameterMap==null)
        {
        	requestParameterMap = new PortletRequestParameterMap(context);
        }
        return requestParameterMap;
    }

    public Iterator getRequestParameterNames() {
        return context.getRequestParameterNames();
    }

    public Map getRequestParameterValuesMap() {
        return context.getRequestParameterValuesMap();
    }

    /**
     * The request attribute takes precedence over the request parameter set by the encode methods;
     * either value is then stripped of the context path and the servlet path, the same way the
     * encode methods strip them.
     */
    public String getRequestPathInfo() {
        String pathInfo = (String) getRequestMap().get(PortletConstants.SERVLET_PATH_INFO);
        if (pathInfo == null) {
            pathInfo = (String) getRequestParameterMap().get(PortletConstants.SERVLET_PATH_INFO);
        }
        if (pathInfo != null) {
            if (pathInfo.startsWith(getRequestContextPath())) {
                pathInfo = pathInfo.substring(getRequestContextPath().length());
            }
            if (pathInfo.startsWith(getRequestServletPath())) {
                pathInfo = pathInfo.substring(getRequestServletPath().length());
            }
        }
        return pathInfo;
    }

    /**
     * This fixed value is the prefix stripped by both encode methods and by getRequestPathInfo.
     */
    public String getRequestServletPath() {
        // hard coded servlet path
        return "/portlet";
    }
    
    public URL getResource(String path) throws MalformedURLException {
        return context.getResource(path);
    }

    public InputStream getResourceAsStream(String path) {
        return context.getResourceAsStream(path);
    }

    public Set getResourcePaths(String path) {
        return context.getResourcePaths(path);
    }

    /**
     * Like getRequest, this exposes the unwrapped portlet response, or null.
     */
    public Object getResponse() {
        return this.getPortletResponse();
    }

    public Object getSession(boolean create) {
        return context.getSession(create);
    }

    public Map getSessionMap() {
        return context.getSessionMap();
    }

    public Principal getUserPrincipal() {
        return context.getUserPrincipal();
    }

    public boolean isUserInRole(String role) {
        return context.isUserInRole(role);
    }

    public void log(String message) {
        context.log(message);
    }

    public void log(String message, Throwable exception) {
        context.log(message, exception);
    }

    public void redirect(String url) throws IOException {
        context.redirect(url);
    }
    
    public String getURLProtocol(String str) {
    	StringBuffer sb = new StringBuffer();
    	char[] chars = str.toCharArray();
    	int length = chars.length;
    	for (int i=0; i<length; i++) {
    		if (chars[i] == ':') {
    			return sb.toString();
    		}
    		if (Character.isLetter(chars[i])) {
    			sb.append(chars[i]);
    		} else {
    			return null; // invalid URL protocol
			}	
    	}
        return null; // invalid URL protocol
    }
	
    /**
     * Created from the portlet request and response current at the first call and reused
     * afterwards.
     */
    public Map getRenderParameterMap(){
        if(renderParameterMap == null){
        	renderParameterMap = new PortletRenderParameterMap(getPortletRequest(), getPortletResponse());
        }
        return renderParameterMap;
    }

    /**
     * Wraps the PortletConfig passed to the constructor; created once on first call.
     */
    public Map getConfigParameterMap(){
	    if(configParameterMap == null){
	    	configParameterMap = new PortletConfigParameterMap(portletConfig);
	    }
	    return configParameterMap;
    }
}
