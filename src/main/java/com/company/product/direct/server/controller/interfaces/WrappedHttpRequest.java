package com.company.product.direct.server.controller.interfaces;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.io.InputStream;

/**
 * The HTTP request of a call, as the router and its helpers read it.
 */
public interface WrappedHttpRequest {

    String getHeader(String name);

    String getParameter(String name);

    String getRemoteAddr();

    String getContentType();

    String getRequestURI();

    Cookie[] getCookies();

    InputStream getInputStream() throws IOException;

    boolean isSecure();
}
