<%-- A page of the browser application: its head and model; the application's scripts are not part of this repository. --%>
<%@ include file="layout.jspf" %>
</body>
</html>
