/*
 * Serves static assets with a long browser cache lifetime when the query string is the current
 * version key, and rewrites CSS references so nested assets carry that key too. doFilter filters
 * on key and path, then hands an AssetResponse wrapper down the chain. The wrapper holds the
 * Cache-Control header while the application runs and, for stamped CSS, collects the body in
 * memory. After the chain returns normally, finish stamps a 200 body through stampCss and
 * stampReference and writes it with its real length. The wrapper's longCache, bypassed and buffer
 * state link the chain run to that last step, so finish must run only after the chain completes.
 */
package com.company.product.ui.utils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives static assets a long browser cache lifetime when they are requested with the current version key
 * as query string.
 * <p>
 * Requests with any other query string, or whose path contains one of {@link #MUTABLE_PATH_MARKERS},
 * pass through unchanged. For a matching request the {@code Cache-Control} header is set to a long
 * max-age up front and held against overrides; it is removed again if the response fails or redirects
 * before it is committed.
 * <p>
 * The bodies of matching GET requests for {@code .css} files (except those under
 * {@link #UNSTAMPED_CSS_PREFIXES}) are buffered, and on HTTP 200 their {@code @import} and
 * {@code url(...)} references are rewritten to carry the same key.
 */
public class StaticAssetCacheControlFilter implements Filter {

    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String EXPIRES = "Expires";
    private static final String CONTENT_LENGTH = "Content-Length";

    /**
     * 2592000 seconds is 30 days (2592000 / 86400); immutable tells the browser not to revalidate
     * within that time.
     */
    private static final String LONG_CACHE = "max-age=2592000, immutable";

    // Substrings of request URIs that must never be long-cached.
    private static final String[] MUTABLE_PATH_MARKERS = {
        "/localization/",
    };

    // CSS under these prefixes is served without rewriting its references.
    private static final String[] UNSTAMPED_CSS_PREFIXES = {
        "/css/leaflet/",
    };

    /**
     * Group 1 is an optional opening quote and the backreference \1 requires the same closing
     * quote; group 2 is the reference itself, with no quotes, parentheses or whitespace. For url(
     * "img/a.png" ) the groups are " and img/a.png.
     */
    private static final Pattern CSS_URL = Pattern.compile("url\\(\\s*(['\"]?)([^'\"()\\s]+)\\1\\s*\\)");

    private static final Pattern CSS_IMPORT = Pattern.compile("(@import\\s+)(['\"])([^'\"]+)\\2");

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        final String key = request.getQueryString();
        // Path relative to the context, so prefixes like /css/leaflet/ match under any deployment
        // root: with context /app, URI /app/css/main.css gives /css/main.css.
        final String path = request.getRequestURI().substring(request.getContextPath().length());

        if (!isCurrentKey(key) || isMutable(path)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Body capture is requested only for GET .css outside UNSTAMPED_CSS_PREFIXES; other
        // matching assets are only held to the long cache header.
        final AssetResponse assetResponse = new AssetResponse(response, isStampedCss(request.getMethod(), path));
        try {
            filterChain.doFilter(servletRequest, assetResponse);
        } catch (Throwable e) {
            assetResponse.dropCacheHeaderOnFailure(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw e;
        }
        assetResponse.finish(key);
    }

    /**
     * Delegates to StaticAssetVersion; protected so a subclass can supply a different key check.
     */
    protected boolean isCurrentKey(String key) {
        return StaticAssetVersion.isCurrentKey(key);
    }

    /**
     * Appends {@code key} as query string to the URLs referenced from {@code @import} and {@code url(...)}
     * statements. References that are empty, fragment-only, protocol-relative, contain a scheme or already
     * have a query string are left untouched; fragments are kept after the key.
     */
    static String stampCss(String css, String key) {
        // The quoted-import pass runs first; quoteReplacement keeps a $ or \ in the CSS from being
        // read as a group reference by replaceAll.
        String stamped = CSS_IMPORT.matcher(css).replaceAll(m -> Matcher.quoteReplacement(
                m.group(1) + m.group(2) + stampReference(m.group(3), key) + m.group(2)));
        // Rebuilds each url(...) with its original quote but without the inner whitespace, so url(
        // "a.png" ) becomes url("a.png?k").
        return CSS_URL.matcher(stamped).replaceAll(m -> Matcher.quoteReplacement(
                "url(" + m.group(1) + stampReference(m.group(2), key) + m.group(1) + ")"));
    }

    private static String stampReference(String reference, String key) {
        // Skips data: and absolute URLs (both contain a colon), //host references, #fragment-only
        // references and anything already carrying a query, so running a pass twice cannot add the
        // key twice.
        if (reference.isEmpty() || reference.startsWith("#") || reference.startsWith("//") || reference.indexOf(':') >= 0
            || reference.indexOf('?') >= 0) {
            return reference;
        }
        final int fragment = reference.indexOf('#');
        // The key goes before any fragment: img/icons.svg#home with key k becomes
        // img/icons.svg?k#home.
        return fragment < 0 ? reference + "?" + key : reference.substring(0, fragment) + "?" + key + reference.substring(fragment);
    }

    /**
     * Substring test anywhere in the path, so /a/localization/b.json is also excluded.
     */
    private static boolean isMutable(String path) {
        for (String marker : MUTABLE_PATH_MARKERS) {
            if (path.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-sensitive suffix check; HEAD and other methods pass through uncaptured.
     */
    private static boolean isStampedCss(String method, String path) {
        if (!"GET".equals(method) || !path.endsWith(".css")) {
            return false;
        }
        for (String prefix : UNSTAMPED_CSS_PREFIXES) {
            if (path.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the long cache header unless the response fails or redirects, and, when capturing, buffers the
     * body so that it can be stamped and written with the correct length in {@link #finish(String)}.
     */
    private static final class AssetResponse extends HttpServletResponseWrapper {

        private final boolean capture;
        /**
         * Stays true until a status of 300 or more (other than 304) arrives before commit; while
         * true, Cache-Control and Expires are blocked.
         */
        private boolean longCache = true;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        /**
         * Only one of stream and writer is ever created, following the servlet rule that a
         * response uses either getOutputStream or getWriter.
         */
        private ServletOutputStream stream;
        private PrintWriter writer;
        /**
         * Set by sendError and sendRedirect, which hand the body to the container, so finish must
         * not write the buffer afterwards.
         */
        private boolean bypassed;

        AssetResponse(HttpServletResponse response, boolean capture) {
            super(response);
            this.capture = capture;
            // Written on the wrapped response directly, because this wrapper's own setHeader would
            // block Cache-Control while longCache is true.
            response.setHeader(CACHE_CONTROL, LONG_CACHE);
        }

        @Override
        public void setStatus(int sc) {
            dropCacheHeaderOnFailure(sc);
            super.setStatus(sc);
        }

        @Override
        public void sendError(int sc) throws IOException {
            dropCacheHeaderOnFailure(sc);
            bypassed = true;
            super.sendError(sc);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            dropCacheHeaderOnFailure(sc);
            bypassed = true;
            super.sendError(sc, msg);
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            dropCacheHeaderOnFailure(HttpServletResponse.SC_FOUND);
            bypassed = true;
            super.sendRedirect(location);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (!capture) {
                return super.getOutputStream();
            }
            if (writer != null) {
                throw new IllegalStateException("getWriter() has already been called");
            }
            if (stream == null) {
                stream = new BufferStream();
            }
            return stream;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (!capture) {
                return super.getWriter();
            }
            if (stream != null) {
                throw new IllegalStateException("getOutputStream() has already been called");
            }
            if (writer == null) {
                // Characters are encoded into the buffer with the response's declared encoding, so
                // the buffered bytes match what the container would have sent.
                writer = new PrintWriter(new OutputStreamWriter(buffer, Charset.forName(getCharacterEncoding())));
            }
            return writer;
        }

        @Override
        public void setContentLength(int len) {
            if (!capture) {
                super.setContentLength(len);
            }
        }

        @Override
        public void setContentLengthLong(long len) {
            if (!capture) {
                super.setContentLengthLong(len);
            }
        }

        @Override
        public void setHeader(String name, String value) {
            // Content-Length sent as a plain header is blocked the same way as setContentLength;
            // the date-header overrides below need only the cache check.
            if (!isCapturedLength(name) && !isHeldCacheHeader(name)) {
                super.setHeader(name, value);
            }
        }

        @Override
        public void addHeader(String name, String value) {
            if (!isCapturedLength(name) && !isHeldCacheHeader(name)) {
                super.addHeader(name, value);
            }
        }

        @Override
        public void setIntHeader(String name, int value) {
            if (!isCapturedLength(name) && !isHeldCacheHeader(name)) {
                super.setIntHeader(name, value);
            }
        }

        @Override
        public void addIntHeader(String name, int value) {
            if (!isCapturedLength(name) && !isHeldCacheHeader(name)) {
                super.addIntHeader(name, value);
            }
        }

        @Override
        public void setDateHeader(String name, long date) {
            if (!isHeldCacheHeader(name)) {
                super.setDateHeader(name, date);
            }
        }

        @Override
        public void addDateHeader(String name, long date) {
            if (!isHeldCacheHeader(name)) {
                super.addDateHeader(name, date);
            }
        }

        @Override
        public void flushBuffer() throws IOException {
            if (!capture) {
                super.flushBuffer();
            } else if (writer != null) {
                writer.flush();
            }
        }

        @Override
        public void resetBuffer() {
            if (capture) {
                // The writer is flushed before the reset so characters still held in it cannot
                // land in the buffer after it is cleared.
                if (writer != null) {
                    writer.flush();
                }
                buffer.reset();
            }
            super.resetBuffer();
        }

        @Override
        public void reset() {
            if (capture) {
                if (writer != null) {
                    writer.flush();
                }
                buffer.reset();
            }
            super.reset();
        }

        void finish(String key) throws IOException {
            // Also returns without writing when the body is empty.
            if (!capture || bypassed) {
                return;
            }
            if (writer != null) {
                writer.flush();
            }
            byte[] body = buffer.toByteArray();
            if (body.length == 0) {
                return;
            }
            // Only 200 bodies are stamped; other statuses are written back unchanged. ISO-8859-1
            // maps each byte to one char and back, so bytes outside the replaced ASCII references
            // come out as they went in.
            if (getStatus() == HttpServletResponse.SC_OK) {
                body = stampCss(new String(body, StandardCharsets.ISO_8859_1), key).getBytes(StandardCharsets.ISO_8859_1);
            }

            // Writes through the wrapped response so the length set here is not suppressed by this
            // wrapper's overrides.
            HttpServletResponse target = (HttpServletResponse) getResponse();
            target.setContentLength(body.length);
            target.getOutputStream().write(body);
        }

        private boolean isCapturedLength(String name) {
            return capture && CONTENT_LENGTH.equalsIgnoreCase(name);
        }

        // While the long cache is held, the application cannot override Cache-Control or Expires.
        private boolean isHeldCacheHeader(String name) {
            return longCache && (CACHE_CONTROL.equalsIgnoreCase(name) || EXPIRES.equalsIgnoreCase(name));
        }

        /**
         * Example: 404 and 302 remove the header; 200 and 304 keep it. After commit the header has
         * already been sent and is left alone.
         */
        private void dropCacheHeaderOnFailure(int sc) {
            if (longCache && sc >= HttpServletResponse.SC_MULTIPLE_CHOICES
                    && sc != HttpServletResponse.SC_NOT_MODIFIED && !isCommitted()) {
                longCache = false;
                super.setHeader(CACHE_CONTROL, null);
            }
        }

        /**
         * Appends into the shared buffer; isReady is always true because in-memory writes never
         * block.
         */
        private final class BufferStream extends ServletOutputStream {

            @Override
            public void write(int b) {
                buffer.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                buffer.write(b, off, len);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException("Non-blocking output is not supported");
            }
        }
    }
}
