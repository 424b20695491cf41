<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<h2>Greetings</h2>
<p>Hello, <h:outputText value="#{visitor.name}"/>!</p>
</f:view>
