<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<h2>Next page</h2>
<p>Topic: <h:outputText value="#{portletRenderParam.topic}"/>.</p>
</f:view>
