package com.company.product.direct.server.controller.interfaces;

import com.company.product.direct.server.util.web.AddHeaderAware;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The HTTP response of a call, as the router and its helpers write it.
 */
public interface WrappedHttpResponse extends AddHeaderAware {

    void setHeader(String name, String value);

    void setContentType(String contentType);

    void setCharacterEncoding(String charset);

    void setStatus(int status);

    void setContentLengthLong(long length);

    void addCookie(Cookie cookie);

    boolean isCommitted();

    OutputStream getOutputStream() throws IOException;
}
