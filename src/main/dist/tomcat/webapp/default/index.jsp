<%-- The home address: a logged-in user goes on to the entry point of his tenant (CustomAuthenticationSuccessHandler), anyone else to
     the login page. --%>
<%@ page session="false" import="com.company.product.services.authentication.core.CustomAuthenticationSuccessHandler,com.company.product.services.authentication.user.model.UserAuthenticationToken,org.springframework.security.core.Authentication,org.springframework.security.core.context.SecurityContextHolder,org.springframework.web.context.support.WebApplicationContextUtils" %>
<%
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication instanceof UserAuthenticationToken) {
        WebApplicationContextUtils.getRequiredWebApplicationContext(application).getBean(CustomAuthenticationSuccessHandler.class)
            .onAuthenticationSuccess(request, response, authentication);
    } else {
        response.sendRedirect("/c/login");
    }
%>
