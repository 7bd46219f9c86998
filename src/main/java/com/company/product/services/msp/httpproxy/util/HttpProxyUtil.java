package com.company.product.services.msp.httpproxy.util;

import com.company.product.services.msp.httpproxy.core.call.HttpProxyRequest;
import com.company.product.services.msp.httpproxy.core.call.HttpProxyResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Helpers of the HTTP proxy: the client that forwards proxied requests to the local web server,
 * the reading of servlet requests into proxy requests, MIME type classification, version parsing
 * and the texts of the debug logs.
 */
public final class HttpProxyUtil {

    /**
     * Key of the request headers (name to values) in the request details of a proxy request.
     */
    public static final String REQUEST_HEADER_KEY = "headers";

    /**
     * Key of the request parameters (name to values) in the request details of a proxy request.
     */
    public static final String REQUEST_PARAM_KEY = "params";

    /**
     * Header whose value identifies the web session of the caller; kept as a plain value in the
     * request details.
     */
    public static final String WEB2_SESSION_HEADER = "X-Web2-Session";

    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final int SOCKET_TIMEOUT_MS = 10 * 60 * 1000;
    private static final int MAX_CONNECTIONS = 50;

    private static final Pattern CANONICAL_UUID = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    private static final List<String> TEXT_MIME_TYPES = List.of(
            "application/json", "application/javascript", "application/x-javascript", "application/ecmascript",
            "application/xml", "application/xhtml+xml", "application/x-www-form-urlencoded", "image/svg+xml");

    private static final List<String> BINARY_MIME_TYPES = List.of(
            "application/octet-stream", "application/pdf", "application/zip", "application/gzip",
            "application/x-gzip", "application/x-tar", "application/x-7z-compressed", "application/x-zip-compressed",
            "application/vnd.ms-excel", "application/msword", "application/x-msdownload", "application/java-archive",
            "application/font-woff", "application/vnd.ms-fontobject");

    private static final List<String> BINARY_MIME_PREFIXES = List.of(
            "image/", "audio/", "video/", "font/", "application/vnd.openxmlformats-officedocument");

    private HttpProxyUtil() {
    }

    /**
     * The client that forwards proxied requests. It connects to the product's own web server,
     * whose certificate is self-signed and issued for no host name that the proxy uses.
     */
    public static CloseableHttpClient createHttpClient() throws KeyStoreException, CertificateException, IOException,
            NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContexts.custom()
                .loadTrustMaterial(null, new TrustSelfSignedStrategy())
                .build();
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
        return HttpClients.custom()
                .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnTotal(MAX_CONNECTIONS)
                .setMaxConnPerRoute(MAX_CONNECTIONS)
                .disableRedirectHandling()
                .build();
    }

    /**
     * The id of a proxied request as logs show it, e.g. "get-42".
     */
    public static String getRequestId(String method, long requestId) {
        return (method == null ? "" : method.toLowerCase(Locale.ROOT)) + "-" + requestId;
    }

    public static boolean isMultipart(HttpServletRequest request) {
        String contentType = request.getContentType();
        return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    /**
     * The body of the request as text, in the request's encoding (UTF-8 when it names none).
     */
    public static String getRequestBody(HttpServletRequest request) throws IOException {
        try (InputStream in = request.getInputStream()) {
            String encoding = request.getCharacterEncoding();
            Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
            return IOUtils.toString(in, charset);
        }
    }

    /**
     * The raw body of a multipart request; its boundaries stay as they are, with the content type
     * header that names them.
     */
    public static byte[] getRequestBodyForMultipart(HttpServletRequest request) throws IOException {
        try (InputStream in = request.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * The headers (REQUEST_HEADER_KEY) and parameters (REQUEST_PARAM_KEY) of the request, each a
     * map of name to values, and the web session header as a plain value.
     */
    public static Map<String, Object> getMapRequestDetails(HttpServletRequest request) {
        Map<String, Object> details = new LinkedHashMap<>();

        Map<String, List<String>> headers = new LinkedHashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        if (headerNames != null) {
            for (String name : Collections.list(headerNames)) {
                Enumeration<String> values = request.getHeaders(name);
                headers.put(name, values == null ? new ArrayList<>() : new ArrayList<>(Collections.list(values)));
            }
        }
        details.put(REQUEST_HEADER_KEY, headers);

        Map<String, List<String>> params = new LinkedHashMap<>();
        Map<String, String[]> parameterMap = request.getParameterMap();
        if (parameterMap != null) {
            parameterMap.forEach((name, values) -> params.put(name, values == null ? new ArrayList<>() : new ArrayList<>(List.of(values))));
        }
        details.put(REQUEST_PARAM_KEY, params);

        String web2Session = request.getHeader(WEB2_SESSION_HEADER);
        if (web2Session != null) {
            details.put(WEB2_SESSION_HEADER, web2Session);
        }
        return details;
    }

    /**
     * The MIME type of a content type header value in lower case, without its parameters; null for
     * a blank or unparsable value.
     */
    public static String safeMimeType(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return null;
        }
        try {
            String mimeType = ContentType.parse(contentType).getMimeType();
            return StringUtils.isBlank(mimeType) ? null : mimeType.toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isTextMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String type = mimeType.toLowerCase(Locale.ROOT);
        return type.startsWith("text/") || TEXT_MIME_TYPES.contains(type) || type.endsWith("+json") || type.endsWith("+xml");
    }

    public static boolean isBinaryMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String type = mimeType.toLowerCase(Locale.ROOT);
        if ("image/svg+xml".equals(type)) {
            return false;
        }
        return BINARY_MIME_TYPES.contains(type) || BINARY_MIME_PREFIXES.stream().anyMatch(type::startsWith);
    }

    /**
     * The charset the entity names, or UTF-8.
     */
    public static Charset resolveResponseCharset(HttpEntity entity) {
        try {
            ContentType contentType = ContentType.get(entity);
            if (contentType != null && contentType.getCharset() != null) {
                return contentType.getCharset();
            }
        } catch (RuntimeException e) {
            // An unparsable or unsupported charset falls back to UTF-8.
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Whether the value is a UUID in its canonical 8-4-4-4-12 hex form.
     */
    public static boolean isCanonicalUuid(String value) {
        return value != null && CANONICAL_UUID.matcher(value).matches();
    }

    /**
     * The first three parts of a version: "11.3.0.109033" gives "11.3.0". A version of fewer
     * parts is returned as is.
     */
    public static String extractShortVersion(String fullVersion) {
        if (fullVersion == null) {
            return null;
        }
        String[] parts = fullVersion.trim().split("\\.");
        if (parts.length <= 3) {
            return fullVersion.trim();
        }
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    /**
     * The build number, the fourth part of a version: "11.3.0.109033" gives 109033; 0 when there
     * is none or it is no number.
     */
    public static int extractBuildNumber(String fullVersion) {
        if (fullVersion == null) {
            return 0;
        }
        String[] parts = fullVersion.trim().split("\\.");
        if (parts.length < 4) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether a version (short version and build number) is covered by a rule given as a full
     * version: same short version and a build number at least the rule's.
     */
    public static boolean compareVersionSupport(String shortVersion, int buildNumber, String ruleFullVersion) {
        if (shortVersion == null || ruleFullVersion == null) {
            return false;
        }
        return shortVersion.equals(extractShortVersion(ruleFullVersion)) && buildNumber >= extractBuildNumber(ruleFullVersion);
    }

    public static String buildRequestLog(HttpProxyRequest request) {
        if (request == null) {
            return "null";
        }
        return "HttpProxyRequest{id=" + getRequestId(String.valueOf(request.getMethod()), request.getRequestId())
                + ", tenant=" + request.getTenantUuid()
                + ", uri=" + request.getUri()
                + ", details=" + maskDetails(request.getRequestDetails())
                + ", bodyLength=" + (request.getRequestBody() != null ? request.getRequestBody().length()
                : request.getRequestBodyBytes() != null ? request.getRequestBodyBytes().length : 0)
                + "}";
    }

    public static String buildResponseLog(HttpProxyResponse response) {
        if (response == null) {
            return "null";
        }
        return "HttpProxyResponse{status=" + response.getStatus()
                + ", contentType=" + response.getContentType()
                + ", contentDisposition=" + response.getContentDisposition()
                + ", binary=" + response.isBinary()
                + ", contentLength=" + response.getContentLength()
                + ", cookie=" + (response.getCookie() != null)
                + ", failureReason=" + response.getFailureReason()
                + "}";
    }

    public static String buildRequestLog(HttpRequestBase request) {
        if (request == null) {
            return "null";
        }
        return request.getMethod() + " " + request.getURI() + " headers=" + buildHeaderLog(request.getAllHeaders());
    }

    public static String buildResponseLog(HttpResponse response) {
        if (response == null) {
            return "null";
        }
        return response.getStatusLine() + " headers=" + buildHeaderLog(response.getAllHeaders());
    }

    public static String buildRequestLog(HttpServletRequest request) {
        if (request == null) {
            return "null";
        }
        Map<String, List<String>> headers = new LinkedHashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        if (headerNames != null) {
            for (String name : Collections.list(headerNames)) {
                headers.put(name, isSecretHeader(name) ? List.of("***") : Collections.list(request.getHeaders(name)));
            }
        }
        return request.getMethod() + " " + request.getRequestURI()
                + (request.getQueryString() != null ? "?" + request.getQueryString() : "")
                + " contentType=" + request.getContentType() + " headers=" + headers;
    }

    public static String buildResponseLog(HttpServletResponse response) {
        if (response == null) {
            return "null";
        }
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (String name : response.getHeaderNames()) {
            headers.put(name, isSecretHeader(name) ? List.of("***") : new ArrayList<>(response.getHeaders(name)));
        }
        return response.getStatus() + " contentType=" + response.getContentType() + " headers=" + headers;
    }

    /**
     * The names, domains and paths of the cookies; their values stay out of the log.
     */
    public static String buildCookieLog(CookieStore cookieStore) {
        if (cookieStore == null) {
            return "[]";
        }
        return cookieStore.getCookies().stream()
                .map(cookie -> cookie.getName() + "(" + cookie.getDomain() + cookie.getPath() + ")")
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private static String buildHeaderLog(Header[] headers) {
        if (headers == null) {
            return "[]";
        }
        List<String> result = new ArrayList<>(headers.length);
        for (Header header : headers) {
            result.add(header.getName() + ": " + (isSecretHeader(header.getName()) ? "***" : header.getValue()));
        }
        return result.toString();
    }

    private static boolean isSecretHeader(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.equals("cookie") || lower.equals("set-cookie") || lower.equals("authorization")
                || lower.equals(WEB2_SESSION_HEADER.toLowerCase(Locale.ROOT));
    }

    private static Object maskDetails(Object details) {
        if (!(details instanceof Map)) {
            return details;
        }
        Map<Object, Object> masked = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) details).entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (key instanceof String && isSecretHeader((String) key)) {
                value = "***";
            } else if (REQUEST_HEADER_KEY.equals(key)) {
                value = maskDetails(value);
            }
            masked.put(key, value);
        }
        return masked;
    }
}
