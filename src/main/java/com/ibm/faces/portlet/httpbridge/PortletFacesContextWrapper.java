/*
 * Wraps a FacesContext so that JSF code asking for the external context gets one built over the
 * portlet config, while messages, view root, response writer and phase flags stay in the wrapped
 * context. setCurrentInstance installs the wrapper as the thread's current FacesContext and
 * release both releases the wrapped context and clears that slot, so the two calls bracket one
 * request.
 */
package com.ibm.faces.portlet.httpbridge;

import java.util.Iterator;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.portlet.PortletConfig;

/**
 * A FacesContext whose external context is a PortletExternalContextWrapper. Every other call goes
 * to the wrapped context.
 */
public class PortletFacesContextWrapper extends FacesContext {

	/**
	 * Receives every call except getExternalContext, setCurrentInstance and the clearing in
	 * release.
	 */
	private FacesContext context = null;

	private PortletConfig portletConfig = null;

	/**
	 * Built on first use and kept, so every caller during one request sees the same wrapper and
	 * whatever state it holds.
	 */
	private ExternalContext externalContext = null;

	public PortletFacesContextWrapper(FacesContext context, PortletConfig portletConfig) {
		this.context = context;
		this.portletConfig = portletConfig;
	}

	/**
	 * Make this wrapper the current FacesContext.
	 */
	public void setCurrentInstance() {
		// FacesContext.setCurrentInstance is protected static and so reachable only from a
		// subclass; this gives outside code a way to install the wrapper.
		setCurrentInstance(this);
	}

	/**
	 * The portlet external context over the wrapped one, made once per context.
	 */
	public ExternalContext getExternalContext() {
		// Only the first call reads the wrapped external context; a later replacement of it is not
		// picked up.
		if (externalContext == null)
			externalContext = new PortletExternalContextWrapper(context
					.getExternalContext(), portletConfig);
		return externalContext;
	}

	/**
	 * Release the wrapped context and clear the current instance.
	 */
	public void release() {
		context.release();
		// Clearing is unconditional, so it also removes any other context installed on this thread
		// since setCurrentInstance.
		setCurrentInstance(null);
	}

	public Application getApplication() {
		return context.getApplication();
	}

	public Iterator getClientIdsWithMessages() {
		return context.getClientIdsWithMessages();
	}

	public FacesMessage.Severity getMaximumSeverity() {
		return context.getMaximumSeverity();
	}

	public Iterator getMessages() {
		return context.getMessages();
	}

	public Iterator getMessages(String clientId) {
		return context.getMessages(clientId);
	}

	public RenderKit getRenderKit() {
		return context.getRenderKit();
	}

	public boolean getRenderResponse() {
		return context.getRenderResponse();
	}

	public boolean getResponseComplete() {
		return context.getResponseComplete();
	}

	public ResponseStream getResponseStream() {
		return context.getResponseStream();
	}

	public void setResponseStream(ResponseStream responseStream) {
		context.setResponseStream(responseStream);
	}

	public ResponseWriter getResponseWriter() {
		return context.getResponseWriter();
	}

	public void setResponseWriter(ResponseWriter responseWriter) {
		context.setResponseWriter(responseWriter);
	}

	public UIViewRoot getViewRoot() {
		return context.getViewRoot();
	}

	public void setViewRoot(UIViewRoot root) {
		context.setViewRoot(root);
	}

	public void addMessage(String clientId, FacesMessage message) {
		context.addMessage(clientId, message);
	}

	public void renderResponse() {
		context.renderResponse();
	}

	public void responseComplete() {
		context.responseComplete();
	}
}
