package com.ibm.faces.portlet;

import com.ibm.faces.portlet.httpbridge.PortletExternalContextWrapper;

import javax.faces.context.FacesContext;
import javax.faces.el.VariableResolver;
import javax.portlet.PortletRequest;

/**
 * A standard variable resolver for portlets.
 */

public class PortletVariableResolver extends VariableResolver {

    /** The original resolver that came with the factory. */
    private VariableResolver originalResolver = null;

    /**
     * The common prefix printed before any portlet relevant variables in a jsp
     * page
     */
    private static final String COMMON_PREFIX = "portlet";

    /** The portletPreferences identifier */
    private static final String PORTLET_PREFERENCES = "portletPreferences";

    /** The portletConfig identifier */
    private static final String PORTLET_CONFIG = "portletConfig";

    /** The portletContext identifier */
    private static final String PORTLET_CONTEXT = "portletContext";

    /** The portletRenderParam identifier */
    private static final String PORTLET_RENDER_PARAM = "portletRenderParam";

    /** The portletUserInfo identifier */
    private static final String PORTLET_USER_INFO = "portletUserInfo";

    /**
     * Instantiate a new VariableResolver, chaining to the specified original
     * resolver.
     * 
     * @param original
     *            Original VariableResolver to delegate to
     */
    public PortletVariableResolver(VariableResolver original) {
        originalResolver = original;
    }

    /**
     * the variable resolver to look for portlet preferences and other portlet
     * information.
     * 
     * @param context
     *            the faces context
     * @param name
     *            name of the name/value pairs
     * @return object for the requested name
     */

    public Object resolveVariable(FacesContext context, String name) {
        // check the parameters
        if (context != null
                && context.getExternalContext() instanceof PortletExternalContextWrapper
                && name != null && name.startsWith(COMMON_PREFIX)) {

            // get the external context
            PortletExternalContextWrapper ec = (PortletExternalContextWrapper) context
                    .getExternalContext();

            // process
            if (name.equals(PORTLET_PREFERENCES)) {
                return ec.getPortletRequest().getPreferences().getMap();
            } else if (name.equals(PORTLET_CONFIG)) {
                return ec.getConfigParameterMap();
            } else if (name.equals(PORTLET_CONTEXT)) {
                return ec.getInitParameterMap();
            } else if (name.equals(PORTLET_RENDER_PARAM)) {
                return ec.getRenderParameterMap();
            } else if (name.equals(PORTLET_USER_INFO)) {
                return (ec.getRequestMap()
                        .get(PortletRequest.USER_INFO));
            }
        }
        return originalResolver.resolveVariable(context, name);
    }
}
