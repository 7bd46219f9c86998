<%-- The answer of the open API as the body; no answer gives an empty body. --%>
<%@ page contentType="application/json; charset=UTF-8" session="false" trimDirectiveWhitespaces="true" %>
${requestScope.response}
