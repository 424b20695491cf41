package com.ibm.faces.portlet;

import com.ibm.faces.portlet.httpbridge.ActionRequestWrapper;
import com.ibm.faces.portlet.httpbridge.ActionResponseWrapper;
import com.ibm.faces.portlet.httpbridge.PortletContextWrapper;
import com.ibm.faces.portlet.httpbridge.PortletExternalContextWrapper;
import com.ibm.faces.portlet.httpbridge.PortletFacesContextWrapper;
import com.ibm.faces.portlet.httpbridge.PortletRequestWrapper;
import com.ibm.faces.portlet.httpbridge.PortletResponseWrapper;
import com.ibm.faces.portlet.httpbridge.RenderRequestWrapper;
import com.ibm.faces.portlet.httpbridge.RenderResponseWrapper;
import com.ibm.faces.portlet.util.PortletConstants;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

/**
 * JavaServer Faces Portlet
 */
public class FacesPortlet extends GenericPortlet {

	private static final PortletMode CONFIG_MODE = new PortletMode(PortletConstants.CONFIGURE_MODE);

	/** The application that we are using for this portet. */
	private Application application = null;

	/** The FacesContextFactory used to initialize the FacesContext. */
	private FacesContextFactory facesContextFactory = null;

	/** The lifecycle used to initialize the application. */
	private Lifecycle lifecycle = null;
        
	/** The unique ID for this portlet instance. */
	private int uniqueId = 0;        
    
	/**
	 * Release this Portlet object and let the garbage collector reclaim its
	 * space.
	 */
	public void destroy() {
		this.facesContextFactory = null;
		this.lifecycle = null;
	}

	/**
	 * Initialize the specified PortletConfig object and save it for later use.
	 * 
	 * @param config
	 *            The PortletConfig object
	 * 
	 * @exception PortletException
	 *                if an exception occurs
	 */
	public void init(PortletConfig config) throws PortletException{
		super.init(config);

		// Acquire our FacesContextFactory for future use
		try {
			facesContextFactory = (FacesContextFactory) FactoryFinder
					.getFactory(FactoryFinder.FACES_CONTEXT_FACTORY);
		} catch (FacesException e) {
			Throwable t = e.getCause();
			if (t == null)
				throw e;
			throw new PortletException(e.getMessage(), t);
		}

		// Acquire our Application for future use
		try {
			ApplicationFactory factory = (ApplicationFactory) FactoryFinder
					.getFactory(FactoryFinder.APPLICATION_FACTORY);
			this.application = factory.getApplication();
		} catch (FacesException e) {
			Throwable t = e.getCause();
			if (t == null)
				throw e;
			throw new PortletException(e.getMessage(), t);
		}

		// Acquire our Lifecycle instance for future use
		try {
			LifecycleFactory factory = (LifecycleFactory) FactoryFinder
					.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
			String lifecycleId = config.getPortletContext().getInitParameter(
					PortletConstants.LIFECYCLE_ID_ATTR);
			if (lifecycleId == null)
				lifecycleId = LifecycleFactory.DEFAULT_LIFECYCLE;
			this.lifecycle = factory.getLifecycle(lifecycleId);
		} catch (FacesException e) {
			Throwable t = e.getCause();
			if (t == null)
				throw e;
			throw new PortletException(e.getMessage(), t);
		}
	}

	/**
	 * Dispatch call to specific modes (view, edit, help, etc).
	 * 
	 * @param request
	 *            The render request
	 * @param response
	 *            The render response
	 * 
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception PortletException
	 *                if a portlet error occurs
	 */
	protected void doDispatch(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {

		if (WindowState.MINIMIZED.equals(request.getWindowState()))
			return;
		PortletMode mode = request.getPortletMode();
		if (mode.equals(PortletMode.VIEW))
			doView(request, response);
		else if (mode.equals(PortletMode.EDIT))
			doEdit(request, response);
		else if (mode.equals(PortletMode.HELP))
			doHelp(request, response);
		else if (mode.equals(CONFIG_MODE))
			doConfigure(request, response);
		else
			doRender(request, response, mode.toString());
	}

	/**
	 * Render the page.
	 * 
	 * @param renderRequest
	 *            The render request
	 * @param renderResponse
	 *            The render response
	 * @param mode
	 *            The portlet mode
	 * 
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception PortletException
	 *                if a portlet error occurs
	 */
	protected void doRender(RenderRequest renderRequest,
			RenderResponse renderResponse, String mode) throws IOException,
			PortletException {

		PortletRequestWrapper request = new RenderRequestWrapper(renderRequest);
		request.setPortletContext(getPortletContext());
		PortletResponseWrapper response = new RenderResponseWrapper(
				renderResponse);

		String renderPath = (String) request
				.getAttribute(PortletConstants.SERVLET_REQUEST_URI);
		Map map = (Map) request.getSession().getAttribute(
				PortletConstants.REQUEST_MAP_ATTR + renderPath);
		request.getSession().removeAttribute(
				PortletConstants.REQUEST_MAP_ATTR + renderPath);

		if (map != null) {
			Object o = map.get(LifecycleFactory.DEFAULT_LIFECYCLE);
			request.setAttribute(LifecycleFactory.DEFAULT_LIFECYCLE, o);

			o = map.get(PortletConstants.FACES_CONTEXT_ATTR);
			request.setAttribute(PortletConstants.FACES_CONTEXT_ATTR, o);
		}
		Lifecycle lifecycle = getLifecycle(request);
		FacesContext context = getFacesContext(request, response, lifecycle);

		request.addLocalMap(map);

		// Process the lifecycle for this request
		restorePage(context, mode);
		try {
			lifecycle.execute(context);
			lifecycle.render(context);
		} catch (FacesException e) {
			context.release();
			Throwable t = e.getCause();
			if (t == null)
				throw new PortletException(e.getMessage(), e);
			if (t instanceof PortletException)
				throw (PortletException) t;
			else if (t instanceof IOException)
				throw (IOException) t;
			else
				throw new PortletException(t.getMessage(), t);
		}

		savePage(context, mode);
		request.removeAttribute("javax.faces.webapp.CURRENT_VIEW_ROOT");

		context.getExternalContext().getSessionMap().put(PortletConstants.CURRENT_PORTLET_ID, context.getExternalContext()
				.encodeNamespace(""));

		context.release();

	}

	/**
	 * Render the "view" mode page.
	 * 
	 * @param request
	 *            The render request
	 * @param response
	 *            The render response
	 * 
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception PortletException
	 *                if a portlet error occurs
	 */
	public void doView(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {

		doRender(request, response, PortletConstants.VIEW_MODE);

	}

	/**
	 * Render the "edit" mode page.
	 * 
	 * @param request
	 *            The render request
	 * @param response
	 *            The render response
	 * 
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception PortletException
	 *                if a portlet error occurs
	 */
	public void doEdit(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {

		doRender(request, response, PortletConstants.EDIT_MODE);

	}

	/**
	 * Render the "config" mode page.
	 * 
	 * @param request
	 *            The render request
	 * @param response
	 *            The render response
	 * 
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception PortletException
	 *                if a portlet error occurs
	 */
	public void doConfigure(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {

		doRender(request, response, PortletConstants.CONFIGURE_MODE);

	}

	/**
	 * Render the "help" mode page.
	 * 
	 * @param request
	 *            The render request
	 * @param response
	 *            The render response
	 * 
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception PortletException
	 *                if a portlet error occurs
	 */
	public void doHelp(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {

		doRender(request, response, PortletConstants.HELP_MODE);

	}

	/**
	 * Restore the page.
	 * 
	 * @param context
	 *            The context
	 * @param mode
	 *            The current portlet mode
	 */
	private void restorePage(FacesContext context, String mode) {

		Map requestMap = context.getExternalContext().getRequestMap();
		if (requestMap == null)
			return;
		Object view = null;
		Object priorMode = context.getExternalContext()
				.getRequestParameterMap()
				.get(PortletConstants.MODE_ATTR);
		boolean modeChange = (priorMode != null && !priorMode.equals(mode));

		if (!modeChange) {
			view = context.getExternalContext().getRequestParameterMap()
					.get(PortletConstants.SERVLET_PATH_INFO);
			if (view != null) {
				requestMap.put(PortletConstants.SERVLET_PATH_INFO, view);
				return;
			}
		}
		Map sessionMap = context.getExternalContext().getSessionMap();
		if (sessionMap != null) {
			view = sessionMap
					.get(PortletConstants.PAGE_ATTR + mode);
		}
		if (view == null) {
			view = getPortletConfig().getInitParameter(PortletConstants.PAGE_ATTR + mode);
		}
		requestMap.put(PortletConstants.SERVLET_PATH_INFO, view);

		if (modeChange && context.getViewRoot() != null) {
			UIViewRoot root = context.getApplication().getViewHandler()
					.createView(context, (String) view);
			context.setViewRoot(root);
		}
	}

	/**
	 * Save the page.
	 * 
	 * @param context
	 *            The context
	 * @param mode
	 *            The current portlet mode
	 */
	private void savePage(FacesContext context, String mode) {

		String newView = context.getViewRoot().getViewId();
		if (newView == null) {
			return;
		}
		PortletResponse response = ((PortletExternalContextWrapper) context
				.getExternalContext()).getPortletResponse();
		if (response instanceof ActionResponse
				&& !context.getResponseComplete()) {
			((ActionResponse) response).setRenderParameter(
					PortletConstants.SERVLET_PATH_INFO, newView);
			((ActionResponse) response).setRenderParameter(PortletConstants.MODE_ATTR,
					mode);
		}
		Map sessionMap = context.getExternalContext().getSessionMap();
		if (sessionMap != null) {
			sessionMap.put(PortletConstants.PAGE_ATTR + mode,
					newView);
		}
	}

	/**
	 * <p>
	 * Return the <code>Lifecycle</code> instance to be used in processing a
	 * request. A <code>Lifecycle</code> instance already stored as a request
	 * attribute is reused; otherwise the portlet init parameter named
	 * <code>com.sun.faces.lifecycle.LIFECYCLE_ID</code> is used to ask the
	 * <code>LifecycleFactory</code> for a particular <code>Lifecycle</code>.
	 * </p>
	 * 
	 * @param request
	 *            The PortletRequest to be processed
	 * 
	 * @exception FacesException
	 *                if Faces errors occur
	 * @exception PortletException
	 *                if portlet errors occur
	 */
	private Lifecycle getLifecycle(PortletRequestWrapper request)
			throws PortletException {
		Lifecycle lifecycle = null;
		LifecycleFactory lFactory = null;
		if (request != null) {
			lFactory = (LifecycleFactory) request
					.getAttribute(PortletConstants.LIFECYCLE_FACTORY);
			if (lFactory != null) {

				lifecycle = (Lifecycle) request
						.getAttribute(LifecycleFactory.DEFAULT_LIFECYCLE);
			}
		}

		// Resolve Lifecycle via the LifecycleFactory
		if (lifecycle == null) {
			try {
				if (lFactory == null) {
					lFactory = (LifecycleFactory) FactoryFinder
							.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
				}
				String lifecycleId = getInitParameter(PortletConstants.LIFECYCLE_ID_ATTR);
				if (lifecycleId == null) {
					lifecycleId = LifecycleFactory.DEFAULT_LIFECYCLE;
				}
				lifecycle = lFactory.getLifecycle(lifecycleId);
			} catch (FacesException fe) {
				Throwable t = fe.getCause();
				if (t == null) {
					throw fe;
				}
				throw new PortletException(fe.getMessage(), fe);
			}
		}
		if (request != null) {
			request.setAttribute(PortletConstants.LIFECYCLE_FACTORY, lFactory);
			request.setAttribute(LifecycleFactory.DEFAULT_LIFECYCLE, lifecycle);
		}
		return (lifecycle);
	}

	/**
	 * <p>
	 * Return the <code>Application</code> instance to used by this web
	 * application.
	 * </p>
	 * 
	 * @exception FacesException
	 *                if Faces errors occur
	 * @exception PortletException
	 *                if portlet errors occur
	 */
	private Application getApplication() throws PortletException {
		Application application = null;
		try {
			ApplicationFactory afactory = (ApplicationFactory) FactoryFinder
					.getFactory(FactoryFinder.APPLICATION_FACTORY);
			application = afactory.getApplication();
		} catch (FacesException fe) {
			Throwable t = fe.getCause();
			if (t == null) {
				throw fe;
			}
			throw new PortletException(fe.getMessage(), fe);
		}
		return (application);
	}

	/**
	 * Return a fully initialized <code>FacesContext</code> instance for the
	 * specified portlet request and portlet response.
	 * 
	 * @param request
	 *            The portlet request we are processing
	 * @param response
	 *            The portlet response we are creating
	 * @param lifecycle
	 *            Lifecycle for which we are creating a FacesContext
	 * @exception FacesException
	 *                if Faces errors occur
	 */
	private FacesContext getFacesContext(PortletRequestWrapper request,
			PortletResponseWrapper response, Lifecycle lifecycle)
			throws PortletException {

		FacesContext facesContext = null;
		FacesContextFactory facesContextFactory = null;
		if (request != null) {
			facesContextFactory = (FacesContextFactory) request
					.getAttribute(PortletConstants.CONTEXT_FACTORY);
		}
		if (facesContextFactory == null) {
			try {
				facesContextFactory = (FacesContextFactory) FactoryFinder
						.getFactory(FactoryFinder.FACES_CONTEXT_FACTORY);
			} catch (FacesException fe) {
				Throwable t = fe.getCause();
				if (t == null) {
					throw fe;
				}
				throw new PortletException(fe.getMessage(), fe);
			}
		}
		if (request != null) {
			request.setAttribute(PortletConstants.CONTEXT_FACTORY,
					facesContextFactory);
		}
		if (facesContextFactory != null) {

			PortletContextWrapper cWrapper = new PortletContextWrapper(
					getPortletContext());
			cWrapper.setPortletConfig(getPortletConfig());
			facesContext = facesContextFactory.getFacesContext(cWrapper,
					request, response, lifecycle);
		}
		PortletFacesContextWrapper fcWrapper = new PortletFacesContextWrapper(
				facesContext, getPortletConfig());
		fcWrapper.setCurrentInstance();
		return (fcWrapper);
	}

	/**
	 * Perform lifecycle processing except the render phase.
	 * 
	 * @param request
	 *            The portlet request
	 * @param lifecycle
	 *            The lifecycle
	 * @param context
	 *            The context
	 * @param mode
	 *            The current portlet mode
	 */
	private void execute(PortletRequestWrapper request, Lifecycle lifecycle,
			FacesContext context, String mode) throws PortletException {

		// Process the lifecycle for this request
		restorePage(context, mode);
		try {
			if (runLifecycle(context))
				lifecycle.execute(context);
		} catch (FacesException e) {
			e.printStackTrace();
			Throwable t = e.getCause();
			if (t == null)
				throw new PortletException(e.getMessage(), e);
			if (t instanceof PortletException)
				throw (PortletException) t;
			throw new PortletException(t.getMessage(), t);
		}
		savePage(context, mode);

	}
        
	/**
	 * Mark the lifecycle as run for this request; returns false if it
	 * already ran.
	 */
	private final boolean runLifecycle(FacesContext context) {
		Map reqMap = context.getExternalContext().getRequestMap();
		boolean ret = (reqMap.get(PortletConstants.LIFECYCLE_RUN) == null);
		if (ret) {
			reqMap.put(PortletConstants.LIFECYCLE_RUN, PortletConstants.LIFECYCLE_RUN);
		}
		return ret;
	}

  /**
   * Return the name of this portlet class.
   */
  public String getPortletInfo() {
		return getClass().getName();
	}                

	/**
	 * <p>
	 * Process a user-initiated action, such as availability of new resource
	 * information, by dispatching events to interested listeners. The
	 * specification of this interface allows that events might be actually
	 * delivered out of request processing scope.
	 * </p>
	 * 
	 * @param actionRequest
	 *            The request we are processing
	 * @param actionResponse
	 *            The response we are creating
	 * 
	 * @exception PortletException
	 *                if an error occurs
	 */
	public void processAction(ActionRequest actionRequest,
			ActionResponse actionResponse) throws PortletException {
		PortletRequestWrapper request = new ActionRequestWrapper(actionRequest);
		request.setPortletContext(getPortletContext());
		PortletResponseWrapper response = new ActionResponseWrapper(
				actionResponse);
		Lifecycle lifecycle = getLifecycle(request);
		FacesContext context = getFacesContext(request, response, lifecycle);

		// target by the property broker
		Map requestParams = context.getExternalContext()
				.getRequestParameterMap();
		String broker = (String) requestParams
				.get("com.ibm.portal.propertybroker.action");
		if (broker != null) {
			String url = getPortletConfig().getInitParameter(broker);
			if (url != null) {
				// get the parameters from the request
				Enumeration params = request.getParameterNames();
				while (params.hasMoreElements()) {
					String p = (String) params.nextElement();
					String v = request.getParameter(p);

					// map to an action expression
					String action = getPortletConfig().getInitParameter(p);
					if (action != null) {
						Map sMap = context.getExternalContext()
								.getSessionMap();
						String id = (String) sMap
								.get(PortletConstants.CURRENT_PORTLET_ID);
						requestParams.put(PortletConstants.PORTLET_VIEW_ID + id + ":" + action, v);
					}
					// set the parameters
					else {
						requestParams.put(p, v);
					}
				}

				// set the navigation
				parseAction(url, context);
			}
		}
		String mode = null;
		PortletMode portletMode = actionRequest.getPortletMode();
		if (portletMode.equals(PortletMode.EDIT))
			mode = PortletConstants.EDIT_MODE;
		else if (portletMode.equals(PortletMode.VIEW))
			mode = PortletConstants.VIEW_MODE;
		else if (portletMode.equals(PortletMode.HELP))
			mode = PortletConstants.HELP_MODE;
		else
			mode = portletMode.toString();
		execute(request, lifecycle, context, mode);
		if (context.getResponseComplete())
			return;
		String renderPath = (String) request
				.getAttribute(PortletConstants.SERVLET_REQUEST_URI);
		Map map = request.getLocalMap();

		if (map != null) {
			map.put(LifecycleFactory.DEFAULT_LIFECYCLE, lifecycle);
			map.put(PortletConstants.FACES_CONTEXT_ATTR, context);
		}
		request.getSession().setAttribute(
				PortletConstants.REQUEST_MAP_ATTR + renderPath, map);

	}

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * <p>
	 * Parse the property broker url.
	 * </p>
	 */
	private void parseAction(String url, FacesContext context) {
		if (url == null)
			return;

		String path = null;
		String queryParams = null;

		Map requestParams = context.getExternalContext()
				.getRequestParameterMap();

		int idx = url.indexOf('?');
		if (idx < 0) {
			requestParams.put(PortletConstants.SERVLET_PATH_INFO, url);
			return;
		} else {
			path = url.substring(0, idx);
			requestParams.put(PortletConstants.SERVLET_PATH_INFO, path);
			queryParams = url.substring(idx + 1);
		}

		// separate the params on the ampersand
		idx = queryParams.indexOf('&');

		// add the name space
		Map sMap = context.getExternalContext().getSessionMap();
		String id = (String) sMap.get(PortletConstants.CURRENT_PORTLET_ID);
		String ns = PortletConstants.PORTLET_VIEW_ID + id;
		while (idx >= 0) {
			String param = queryParams.substring(0, idx);
			int valueIdx = param.indexOf('=');
			if (valueIdx < 0) {
				requestParams.put(ns + ":" + param, new String());
			} else {
				String key = param.substring(0, valueIdx);
				String value = param.substring(valueIdx + 1);
				requestParams.put(ns
						+ ":" + key, value);
			}
			queryParams = queryParams.substring(idx + 1);
			idx = queryParams.indexOf('&');
		}
		if (queryParams.length() > 0) {
			int valueIdx = queryParams.indexOf('=');
			if (valueIdx < 0) {
				requestParams.put(ns + ":" + queryParams, new String());
			} else {
				String key = queryParams.substring(0, valueIdx);
				String value = queryParams.substring(valueIdx + 1);
				requestParams.put(ns + ":" + key, value);
			}
		}
	}
}
