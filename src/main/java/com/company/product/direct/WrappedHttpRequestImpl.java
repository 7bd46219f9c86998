package com.company.product.direct;

import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;

/**
 * A servlet request seen as a call's request.
 */
public class WrappedHttpRequestImpl implements WrappedHttpRequest {

    private final HttpServletRequest request;

    public WrappedHttpRequestImpl(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public String getParameter(String name) {
        return request.getParameter(name);
    }

    @Override
    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    @Override
    public String getContentType() {
        return request.getContentType();
    }

    @Override
    public String getRequestURI() {
        return request.getRequestURI();
    }

    @Override
    public Cookie[] getCookies() {
        return request.getCookies();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return request.getInputStream();
    }

    @Override
    public boolean isSecure() {
        return request.isSecure();
    }
}
