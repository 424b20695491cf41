<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<h:form id="greet">
	<h:outputLabel for="name"><h:outputText value="Your name"/></h:outputLabel>
	<h:inputText id="name" value="#{visitor.name}" required="true"/>
	<h:commandButton id="go" value="Greet" action="greet"/>
</h:form>
<p>Preference: <h:outputText value="#{portletPreferences.greeting[0]}"/></p>
<p>Config: <h:outputText value="#{portletConfig.note}"/></p>
<p>Context: <h:outputText value="#{portletContext['example.owner']}"/></p>
<p>User: <h:outputText value="#{portletUserInfo['user.login.id']}"/>.</p>
<p><h:outputLink value="/next.jsp?print&topic=faces&large"><h:outputText value="Next page"/></h:outputLink>
<h:outputLink value="mailto:portal@example.com"><h:outputText value="Mail us"/></h:outputLink>
<h:graphicImage url="images/blank.gif?size=1" alt=""/></p>
</f:view>
