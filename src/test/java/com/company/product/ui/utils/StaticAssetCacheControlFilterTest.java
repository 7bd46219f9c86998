package com.company.product.ui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The long cache header and the captured body of a versioned stylesheet.
 */
class StaticAssetCacheControlFilterTest {

    private final Map<String, String> headers = new HashMap<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @Test
    void dropsTheLongCacheHeaderWhenTheServletThrows() {
        FilterChain failing = (request, response) -> {
            throw new ServletException("asset could not be read");
        };

        assertThrows(ServletException.class, () -> new StaticAssetCacheControlFilter().doFilter(request(), response(), failing));

        assertNull(headers.get("Cache-Control"));
    }

    @Test
    void writesOnlyWhatFollowsAResetBuffer() throws Exception {
        FilterChain writing = (request, response) -> {
            response.getWriter().print("a{color:red}");
            response.resetBuffer();
            response.getWriter().print("b{color:blue}");
        };

        new StaticAssetCacheControlFilter().doFilter(request(), response(), writing);

        assertEquals("b{color:blue}", body.toString(StandardCharsets.UTF_8));
    }

    private HttpServletRequest request() {
        Map<String, Object> values = Map.of("getQueryString", StaticAssetVersion.hiddenVersionKey(), "getRequestURI", "/css/a.css",
                "getContextPath", "", "getMethod", "GET");
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> values.get(method.getName()));
    }

    private HttpServletResponse response() {
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "setHeader" -> args[1] == null ? headers.remove(args[0]) : headers.put((String) args[0], (String) args[1]);
                    case "getOutputStream" -> stream;
                    case "getCharacterEncoding" -> "UTF-8";
                    case "getStatus" -> HttpServletResponse.SC_OK;
                    case "isCommitted" -> false;
                    default -> null;
                });
    }
}
