package com.company.product.services.msp.httpproxy.core;

import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.httpproxy.HttpProxyConstants;
import com.company.product.services.msp.httpproxy.core.call.HttpProxyRequest;
import com.company.product.services.msp.httpproxy.core.call.HttpProxyResponse;
import com.company.product.services.msp.httpproxy.core.dto.HttpProxyHeaderDto;
import com.company.product.services.msp.httpproxy.util.HttpProxyUtil;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.ThreadContext;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Every request thread shares this instance's state: the client, the cookie store, the
 * authenticated flag and the target URL. The static LOCK serialises client creation and logins.
 */
@Service
@SuppressWarnings({"squid:S1192","unchecked"})
public class HttpProxyClientService extends CommonHttpProxyService {
    @Autowired
    private MspService                            mspService;
    @Autowired
    private StandaloneSocketConnectionService     standaloneSocketConnectionService;
    @Autowired
    private AuthenticationService                 authenticationService;
    @Autowired
    private UserdataSettingsService                   userdataSettingsService;
    // Stays null until createHttpClient runs from a lifecycle hook. handleGet, handlePost, login
    // and isLogged all dereference it.
    private CloseableHttpClient                   httpClient;
    // Static, so client creation and logins are serialised across every instance of this class,
    // not just one.
    private static final Object                   LOCK = new Object();
    // Maps a caller's X-Web2-Session value to the upstream session id. An entry is added only when
    // its key is absent, and this class never replaces or removes entries.
    private final Map<String, String>             sessionStore         = new ConcurrentHashMap<>();
    // Passed to every upstream call, including login and isLogged. That way the session cookie set
    // by login is sent again with proxied requests.
    private final CookieStore                     cookieStore          = new BasicCookieStore();
    // Cleared by onMspAuthenticated and set from each login() result. While it is true,
    // authenticate skips logging in unless a login is forced.
    private boolean                               isAuthenticated      = false;
    // Empty until createDefaultTargetClient runs. Every upstream URL is this value followed by a
    // path.
    private String                                targetClientUrl      = "";
    // Serialises the outgoing http-proxy-info header in addProxyHeaders and parses the incoming
    // one in getProxyHeader.
    private static final ObjectMapper             OBJECT_MAPPER        = new ObjectMapper();

    public HttpProxyClientService() {
        super();
    }

    // Runs three steps in order: the user first, so login can find it, then the base URL, then the
    // client. Any Throwable is logged and wrapped. The finally block logs the initialised message
    // even when a step failed.
    public void onTenantAfterEnable() throws HttpProxyServiceException {
        try {
            createDefaultHttpProxyUser();
            createDefaultTargetClient();
            createHttpClient();
        } catch (Throwable t) {
            alerter.error(t);
            throw new HttpProxyServiceException(t);
        } finally {
            alerter.l7info("service.http.proxy.client.initialized");
        }

    }

    // Runs the same three-step setup as onTenantAfterEnable, only with a different closing log
    // message. That message is written whether or not setup succeeded.
    public void onNewLicenseInstalled() throws HttpProxyServiceException {
        try {
            createDefaultHttpProxyUser();
            createDefaultTargetClient();
            createHttpClient();
        } catch (Throwable t) {
            alerter.error(t);
            throw new HttpProxyServiceException(t);
        } finally {
            alerter.l7info("service.http.proxy.client.licensed");
        }

    }

    // Clearing the flag makes the next handleRequest log in again. The stored MSP record is then
    // updated as the master system with the master tenant's version and its capabilities,
    // converted to a column value. The update is skipped when getMSP returns null.
    public void onMspAuthenticated(final String mtVersion, final List<String> mtCapabilities) throws HttpProxyServiceException {
        try {
            isAuthenticated = false;
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    MSPInfo mspInfo = mspService.getMSP();
                    if (mspInfo != null) {
                        updateMSPVersionCompatibleInfo(mspInfo, mtVersion, MspCapabilityUtils.toColumnValue(mtCapabilities));
                    }
                    return null;
                }

            }.runAsMasterSystemNoException();
        } catch (Throwable t) {
            alerter.error(t);
            throw new HttpProxyServiceException(t);
        }
    }

    private void createDefaultTargetClient() {
        targetClientUrl = MessageFormat.format("https://{0}:{1}", "localhost", userdataSettingsService.getValue("webui.port"));
    }

    /**
     * Lazily creates the shared HTTP client.
     *
     */
    private void createHttpClient() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, KeyManagementException {
        // Checked again inside LOCK, so a caller that waited on the lock reuses a client that
        // another caller created in the meantime.
        if (httpClient == null) {
            synchronized (LOCK) {
                if (httpClient == null) {
                    httpClient = HttpProxyUtil.createHttpClient();
                }
            }
        }
    }

    // Never throws. Any failure becomes a response with status 500 and the failure reason as its
    // text. A disconnected socket or a failed login yields the not-authenticated response instead
    // of a call to the target.
    public HttpProxyResponse handleRequest(HttpProxyRequest request) {
        long startTime = System.currentTimeMillis();
        HttpProxyResponse response = HttpProxyResponse.createDefault();
        try {
            // The id lands in the log4j ThreadContext so that log lines for this request can be
            // correlated. This method does not remove it.
            ThreadContext.put("requestId", HttpProxyUtil.getRequestId(request.getMethod().toString(), request.getRequestId()));
            // Passing false reuses an existing login and logs in only when none is recorded.
            if (!authenticate(false)) {
                return HttpProxyResponse.notAuthenticated(Lang.get("service.http.proxy.client.not.authenticated"));
            }
            response = doHandleRequest(request);
            // Retries exactly once. The second response is returned as is, even if it also looks
            // expired, and the result of the forced authenticate call is not checked.
            if (isSessionExpired(response)) {
                alerter.l7warn("service.http.proxy.client.handle.request.session.expired", request.getUri());
                authenticate(true);
                alerter.l7info("service.http.proxy.client.handle.re-login.success", request.getUri());
                response = doHandleRequest(request);
            }
            return response;
        } catch (Throwable t) {
            // At this point response may still be the default or the first upstream reply. Its
            // text and status are overwritten with the failure details.
            response.setFailureReason(Lang.get("service.http.proxy.client.handle.request.failed.reason1", Utils.getDescription(t)));
            response.setText(response.getFailureReason());
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            alerter.l7error("service.http.proxy.client.handle.request.failed", response.getFailureReason());
            alerter.error(t);
            return response;
        } finally {
            // A slow call is logged even without debug; for example, 6200 ms exceeds 5000 and is
            // logged, while 4000 ms is logged only when the request is in debug mode.
            long duration = System.currentTimeMillis() - startTime;
            if (request.isDebug() || duration > 5000) {
                alerter.l7info("service.http.proxy.client.handle.request.finished", request.getUri(),
                        StringUtils.isEmpty(response.getFailureReason()) ? "ok" : "failed(" + response.getFailureReason() + ")",
                        getDurationLevel(duration), RenderingUtils.prettyDuration(duration));
            }
            if (request.isDebugRequestResponse()) {
                alerter.l7info("service.http.proxy.client.request.response", HttpProxyUtil.buildRequestLog(request), HttpProxyUtil.buildResponseLog(response));
                if (request.isDebugResponseContent()) {
                    // For binary replies, the temporary file's path is logged instead of the body.
                    String content = response.getBinaryFile() != null ? response.getBinaryFile().getAbsolutePath() : response.getText();
                    alerter.l7info("service.http.proxy.server.http.proxy.response.content", request.getRequestId(), request.getUri(), content);
                }
            }
        }
    }

    // Only POST and GET are forwarded. Any other method throws, and handleRequest turns that into
    // a 500 response.
    private HttpProxyResponse doHandleRequest(HttpProxyRequest request) throws Throwable {
        switch (request.getMethod()) {
            case POST:
                return handlePost(request);
            case GET:
                return handleGet(request);
            default:
                throw new HttpProxyServiceException(Lang.get("service.http.proxy.client.handle.request.method.unsupported",request.getMethod()));
        }
    }

    // Checks run in order: a missing socket user session id or a null response counts as expired
    // even when the reply itself is fine. Next, a status in SESSION_EXPIRED_STATUS_CODES counts as
    // expired. Last, an HTML body that matches the login page pattern counts as expired.
    private boolean isSessionExpired(HttpProxyResponse response) {
        String sessionId = StandaloneSocketConnectionService.getUserSessionId();
        if (sessionId == null || sessionId.isEmpty()) {
            return true;
        }
        if (response == null) {
            return true;
        }
        int status = response.getStatus();
        if (HttpProxyConstants.SESSION_EXPIRED_STATUS_CODES.contains(status)) {
            return true;
        }
        String contentType = response.getContentType();
        return isHtml(contentType) && isLoginPage(contentType, response.getText());

    }

    // Package-visible and static. The pattern may match anywhere in the body because find() is
    // used, so a login form embedded in a larger page also counts.
    static boolean isLoginPage(String contentType, String text) {
        return isHtml(contentType) && text != null
                && HttpProxyConstants.LOGIN_PAGE_PATTERN.matcher(text).find();
    }

    // Case-insensitive prefix test, so a value such as "TEXT/HTML; charset=UTF-8" qualifies.
    private static boolean isHtml(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("text/html");
    }

    // Returns false without any login attempt while the socket is disconnected. A forced call logs
    // in even when already authenticated, and its result replaces the flag.
    private boolean authenticate(boolean forceLogin) throws Throwable {
        if (!standaloneSocketConnectionService.isConnected()) {
            return false;
        }
        if (!isAuthenticated || forceLogin) {
            synchronized (LOCK) {
                isAuthenticated = login();
            }
        }
        return isAuthenticated;
    }

    // Builds the target URL from the base plus the request path and appends the query parameters.
    // It copies the caller's headers, minus skipped ones, and adds http-proxy-info. The call runs
    // with the shared cookie store, so the upstream session cookie goes along.
    private HttpProxyResponse handleGet(HttpProxyRequest proxyRequest) throws Throwable {
        HttpProxyResponse response = HttpProxyResponse.createDefault();
        URIBuilder uriBuilder = new URIBuilder(targetClientUrl + proxyRequest.getUri());
        addParameters(uriBuilder, proxyRequest);
        HttpGet httpGet = new HttpGet(uriBuilder.build());
        addHeaders(httpGet, proxyRequest);
        addProxyHeaders(httpGet, proxyRequest);
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);

        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet, context)) {
            HttpEntity entity = httpResponse.getEntity();
            // Taken from the entity, or from the first Content-Type header if the entity has none.
            // It may be null.
            String contentType = getContentType(entity, httpResponse);
            int status = httpResponse.getStatusLine().getStatusCode();

            // Common metadata
            if (contentType != null) response.setContentType(contentType);
            response.setStatus(status);
            // Besides building the cookie string, getCookie may record the caller-to-upstream
            // session mapping.
            response.setCookie(getCookie(proxyRequest, httpResponse));

            // Body handling based on MIME type
            if (entity != null) {
                // A null MIME type counts as binary. Text handling needs a type that is text and
                // not also binary; everything else goes to a file.
                String mimeType = HttpProxyUtil.safeMimeType(contentType);
                boolean isText = mimeType != null && HttpProxyUtil.isTextMimeType(mimeType);
                boolean isBinary = mimeType == null || HttpProxyUtil.isBinaryMimeType(mimeType);

                if (isText && !isBinary) {
                    // Text content - collect as string with rewrite
                    String text = EntityUtils.toString(entity, HttpProxyUtil.resolveResponseCharset(entity));
                    response.setText(rewriteResponseContent(HttpProxyUtil.getRequestId(proxyRequest.getMethod().toString(), proxyRequest.getRequestId()), proxyRequest.getTenantUuid(), text, mimeType, proxyRequest.isDebugResponseContent()));
                } else {
                    // Non-text (binary/unknown) - handle as binary with disposition
                    handleBinaryResponse(entity, httpResponse, response, contentType);
                }
            } else {
                // No body
                response.setText("");
            }

            // Logged inside the try block, while the upstream response is still open.
            if (proxyRequest.isDebugRequestResponse()) {
                alerter.l7info("service.http.proxy.client.get.request.response",
                        HttpProxyUtil.buildRequestLog(httpGet), HttpProxyUtil.buildResponseLog(httpResponse), HttpProxyUtil.buildCookieLog(cookieStore));
            }
        }

        return response;
    }


    // The body mode is chosen in order. A multipart Content-Type sends the raw bytes. A non-empty
    // raw body is sent as a UTF-8 form-urlencoded string. Otherwise the parameter map is
    // form-encoded. Unlike GET, parameters go in the body, not the query string.
    private HttpProxyResponse handlePost(HttpProxyRequest proxyRequest) throws Exception {

        HttpProxyResponse response = HttpProxyResponse.createDefault();
        URIBuilder uriBuilder = new URIBuilder(targetClientUrl + proxyRequest.getUri());
        HttpPost httpPost;
        httpPost = new HttpPost(uriBuilder.build());
        addHeaders(httpPost, proxyRequest);
        addProxyHeaders(httpPost, proxyRequest);
        // A multipart request without bytes throws, and handleRequest reports it as a 500
        // response.
        if (isMultipart(proxyRequest)) {
            byte[] bodyBytes = proxyRequest.getRequestBodyBytes();
            if (bodyBytes == null || bodyBytes.length == 0) {
                throw new IllegalStateException(Lang.get("service.http.proxy.client.handle.post.request.error.reason1"));
            }
            ByteArrayEntity entity = new ByteArrayEntity(bodyBytes);
            // The caller's header value is reused as is. For multipart, that value normally
            // carries the boundary the target needs to split the parts.
            String contentType = getHeaderValue(proxyRequest, "Content-Type");
            if (contentType != null) {
                entity.setContentType(contentType);
            }
            httpPost.setEntity(entity);
        } else if (proxyRequest.getRequestBody() != null && !proxyRequest.getRequestBody().isEmpty()) {
            // Raw body: sent as a UTF-8 form-urlencoded string
            StringEntity entity = new StringEntity(StringUtils.toStringInline(proxyRequest.getRequestBody()), ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8));
            httpPost.setEntity(entity);
        } else {
            // Form-encoded parameters
            List<NameValuePair> params = new ArrayList<>();
            // Each value becomes its own pair; for example, {"a":["1","2"]} encodes as a=1&a=2.
            // Names with a null list are skipped.
            Map<String, List<String>> paramMap = getParameters(proxyRequest);
            if (paramMap != null) {
                for (Map.Entry<String, List<String>> entry : paramMap.entrySet()) {
                    String name = entry.getKey();
                    List<String> values = entry.getValue();
                    if (values != null) {
                        for (String value : values) {
                            params.add(new BasicNameValuePair(name, value));
                        }
                    }
                }
            }
            // An empty parameter list produces an empty form body.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
            httpPost.setEntity(entity);
        }

        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost, context)) {
            HttpEntity entity = httpResponse.getEntity();
            Header ctHeader = entity != null ? entity.getContentType() : null;
            // A missing Content-Type becomes "". A blank value has no MIME type and is handled
            // as binary, as GET does.
            String contentType = ctHeader != null ? ctHeader.getValue() : "";
            if (entity != null) {
                // ContentType.parse drops parameters, so "text/html; charset=ISO-8859-1" gives
                // "text/html", which rewriteResponseContent can match exactly.
                String mimeType = contentType.trim().isEmpty() ? null : ContentType.parse(contentType).getMimeType();
                if (mimeType != null && HttpProxyUtil.isTextMimeType(mimeType)) {
                    // Unlike GET, the body is always decoded as UTF-8 here.
                    String text = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                    response.setText(rewriteResponseContent(HttpProxyUtil.getRequestId(proxyRequest.getMethod().toString(), proxyRequest.getRequestId()), proxyRequest.getTenantUuid(), text, mimeType, proxyRequest.isDebugResponseContent()));
                } else if (mimeType == null || HttpProxyUtil.isBinaryMimeType(mimeType)) {
                    handleBinaryResponse(entity, httpResponse, response, contentType);
                } else {
                    String message = Lang.get("service.http.proxy.client.mine.type.not.supported", mimeType);
                    alerter.l7error(message);
                    response.setText(message);
                }
            }

            // Status and cookie are set after the body here, while GET sets them first. A missing
            // entity leaves the default text.
            int status = httpResponse.getStatusLine().getStatusCode();
            response.setStatus(status);
            response.setCookie(getCookie(proxyRequest, httpResponse));
            if (proxyRequest.isDebugRequestResponse()) {
                alerter.l7info("service.http.proxy.client.handle.post.request.response",
                        HttpProxyUtil.buildRequestLog(httpPost), HttpProxyUtil.buildResponseLog(httpResponse), HttpProxyUtil.buildCookieLog(cookieStore));
            }
        }

        return response;
    }

    // Streams the body to a new temporary file in 8 KB chunks. On an I/O or runtime failure the
    // file is deleted and the error rethrown. On success the response takes the file, and this
    // method does not delete it.
    private void handleBinaryResponse(HttpEntity entity, CloseableHttpResponse httpResponse, HttpProxyResponse response, String contentType) throws IOException {
        File tmpFile = File.createTempFile("msp-download-", ".bin");
        try (InputStream in = entity.getContent();
             OutputStream out = new FileOutputStream(tmpFile)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException | RuntimeException e) {
            tmpFile.delete();
            throw e;
        }

        // Expose the downloaded body as a binary file
        response.setBinary(true);
        response.setBinaryFile(tmpFile);
        response.setContentLength(tmpFile.length());

        // POST may pass "" here, which is non-null and so is still set on the response.
        if (contentType != null) response.setContentType(contentType);
        // Copied so that a filename sent by the target reaches the caller.
        Header cd = httpResponse.getFirstHeader("Content-Disposition");
        if (cd != null) {
            response.setContentDisposition(cd.getValue());
        }
    }

    // Case-insensitive prefix test on the first Content-Type value, so "Multipart/Form-Data;
    // boundary=x" qualifies.
    private boolean isMultipart(HttpProxyRequest request) {
        String ct = getHeaderValue(request, "Content-Type");
        return ct != null && ct.toLowerCase().startsWith("multipart/form-data");
    }

    // Header names are compared case-insensitively. The first matching key wins, and only its
    // first value is returned; an empty or null list gives null.
    private String getHeaderValue(HttpProxyRequest request, String headerName) {
        Map<String, List<String>> headers = getHeaders(request);
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(headerName)) {
                    List<String> vals = e.getValue();
                    return vals != null && !vals.isEmpty() ? vals.get(0) : null;
                }
            }
        }
        return null;
    }

    // Request details are an untyped map. Any non-Map value under the header key is treated as
    // having no headers. The cast is unchecked, so element types are not verified.
    private Map<String, List<String>> getHeaders(HttpProxyRequest request) {
        Object headersObj = request.getRequestDetails().get(HttpProxyUtil.REQUEST_HEADER_KEY);
        if (!(headersObj instanceof Map)) {
            return null;
        }
        return (Map<String, List<String>>) headersObj;
    }

    // The header carries a JSON HttpProxyHeaderDto with the proxy flag set to true and the tenant
    // uuid. getProxyHeader reads the same header name on the receiving side.
    private static void addProxyHeaders(HttpRequestBase httpRequest, HttpProxyRequest proxyRequest) {
        try {
            HttpProxyHeaderDto proxyHeader = new HttpProxyHeaderDto(true, proxyRequest.getTenantUuid());
            String json = OBJECT_MAPPER.writeValueAsString(proxyHeader);
            httpRequest.addHeader("http-proxy-info", json);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize proxy header", e);
        }
    }

    // Each value of a repeated header is added separately, so multi-valued headers keep every
    // value.
    private void addHeaders(HttpRequestBase httpRequest, HttpProxyRequest request) {
        Map<String, List<String>> headers = getHeaders(request);
        if (headers != null)
            headers.forEach((k, v) -> v.forEach(l -> {
                if (!skipHeader(k)) {
                    httpRequest.addHeader(k, l);
                }
            }));
    }

    // Uses the same untyped-map rule as getHeaders: anything other than a Map means no parameters.
    private Map<String, List<String>> getParameters(HttpProxyRequest request) {
        Object paramsObj = request.getRequestDetails().get(HttpProxyUtil.REQUEST_PARAM_KEY);
        if (!(paramsObj instanceof Map)) {
            return null;
        }
        return (Map<String, List<String>>) paramsObj;
    }

    // Every value is appended, so repeated names stay repeated in the query string, for example
    // ?a=1&a=2.
    private void addParameters(URIBuilder uriBuilder, HttpProxyRequest request) {
        Map<String, List<String>> params = getParameters(request);
        if (params != null)
            params.forEach((k, v) -> v.forEach(l -> uriBuilder.addParameter(k, l)));
    }

    // X-Web2-Session is read from the request details, not from the headers. The first time a
    // caller id arrives with an upstream session, the pair is stored. The returned string is
    // scoped to the tenant path; for example, session "abc" and tenant "t1" give ...=abc;
    // Path=/t/t1/; HttpOnly; Secure.
    private String getCookie(HttpProxyRequest proxyRequest, HttpResponse httpResponse) {
        Object web2SessionId = proxyRequest.getRequestDetails().get("X-Web2-Session");
        String sessionId = getSessionId(httpResponse);
        if (web2SessionId instanceof String && sessionId != null && !sessionStore.containsKey(web2SessionId)) {
            sessionStore.put((String) web2SessionId, sessionId);
        }
        if (sessionId == null) {
            return null;
        }
        return "JSESSIONID-1518008951=" + sessionId + "; Path=/t/" + proxyRequest.getTenantUuid() + "/; HttpOnly; Secure";
    }

    // When several Set-Cookie headers match, the last one wins. The value is the text between the
    // first '=' and the first ';', so NAME=abc; Path=/ gives "abc". The -1 limit keeps an empty
    // value, so NAME=; gives "".
    private String getSessionId(HttpResponse httpResponse) {
        String sessionId = null;
        Header[] headers = httpResponse.getHeaders("Set-Cookie");
        for (Header header : headers) {
            String cookie = header.getValue();
            if (cookie.startsWith("JSESSIONID-1518008951")) {
                sessionId = cookie.split(";")[0].split("=", -1)[1];
            }
        }
        return sessionId;
    }

    // These headers describe the caller's own connection and body. Copying them would clash with
    // the ones the client library sets for the new request.
    private boolean skipHeader(String headerName) {
        return headerName.equalsIgnoreCase("Host") ||
                headerName.equalsIgnoreCase("Content-Length") ||
                headerName.equalsIgnoreCase("Connection") ||
                headerName.equalsIgnoreCase("Transfer-Encoding");
    }

    // Posts an RPC envelope with tid 1 to /c/router using the shared cookie store, so the answer
    // reflects the session those cookies hold. An empty body counts as not logged in.
    private boolean isLogged() throws Throwable {
        String checkLoggedRequest;
        String checkLoggedMethod = "isLogged";
        String checkLoggedAction = "AuthenticationManagement";
        checkLoggedRequest = "{" +
                "\"action\": \"" + checkLoggedAction + "\"," +
                "\"method\": \"" + checkLoggedMethod + "\"," +
                "\"type\": \"rpc\"," +
                "\"sid\": \"" + buildSid(checkLoggedAction, checkLoggedMethod, "1") + "\"," +
                "\"tid\": 1" +
                "}";
        HttpPost request = new HttpPost(new URIBuilder(targetClientUrl + "/c/router").build());
        request.setHeader("content-type", "application/json");
        request.setEntity(new StringEntity(checkLoggedRequest, ContentType.APPLICATION_JSON));
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);

        try (CloseableHttpResponse response = httpClient.execute(request, context)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            return parseLoggedIn(body);
        }
    }

    // The sid is ExtDirectUtils.md5 of action, method and tid concatenated; for example, for
    // isLogged the input is "AuthenticationManagementisLogged1".
    private static String buildSid(String action, String method, String tid) throws Exception {
        return ExtDirectUtils.md5(action + method + tid);
    }

    // Throws when no proxy user exists. The login reply is only logged; success is decided by a
    // follow-up isLogged call on the same cookies.
    private boolean login() throws Throwable {
        String loginMethod = "login";
        String loginAction = "AuthenticationManagement";
        User proxyUser = authenticationService.getHttpProxyUser();
        if (proxyUser == null) {
            throw new HttpProxyServiceException(Lang.get("service.http.proxy.client.login.not.found"));
        }
        /*
         * Repair the stored mspadmin:httpProxyPassword pair if it is out of sync
         * by generating a fresh pair, so the login can succeed.
         */
        if (!hasUsableHttpProxyPassword(proxyUser)) {
            createDefaultHttpProxyUser();
            proxyUser = authenticationService.getHttpProxyUser();
        }
        String loginRequest;
        // The envelope uses tid 0 and sends the stored login and plain httpProxyPassword as the
        // first two data entries.
        loginRequest = "{" +
                "\"action\": \"" + loginAction + "\"," +
                "\"method\": \"" + loginMethod + "\"," +
                "\"data\": [\"" + proxyUser.getLogin() + "\", \"" + proxyUser.getHttpProxyPassword() + "\", false]," +
                "\"type\": \"rpc\"," +
                "\"sid\": \"" + buildSid(loginAction, loginMethod, "0") + "\"," +
                "\"tid\": 0" +
                "}";
        HttpPost request = new HttpPost(new URIBuilder(targetClientUrl + "/c/router").build());
        request.setHeader("content-type", "application/json");
        request.setEntity(new StringEntity(loginRequest, ContentType.APPLICATION_JSON));
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);

        // The response is closed before isLogged runs, which releases the connection. Any cookies
        // the login set are already in cookieStore by then.
        try (CloseableHttpResponse response = httpClient.execute(request, context)) {
            String respBody = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            alerter.l7info("service.http.proxy.client.login.response", respBody);
        }
        return isLogged();
    }

    /**
     * Extract the login decision from the ExtJS-style router envelope,
     * e.g. {@code {"action":"AuthenticationManagement","method":"login","type":"rpc","tid":0,"data":true}}.
     * <p>
     * Only the value following the {@code "data"} field is inspected, not the
     * whole body.
     *
     * @param body the raw router response body
     * @return {@code true} only when the envelope explicitly carries
     *         {@code "data":true}; {@code false} for any other content
     */
    private static boolean parseLoggedIn(String body) {
        // Uses the first "data" occurrence in the body. For {"tid":1,"data": true} the colon is
        // found, the space is skipped, and "true" matches.
        int dataIndex = body.indexOf("\"data\"");
        if (dataIndex == -1) {
            return false;
        }
        int colonIndex = body.indexOf(':', dataIndex);
        if (colonIndex == -1) {
            return false;
        }
        int i = colonIndex + 1;
        while (i < body.length() && Character.isWhitespace(body.charAt(i))) {
            i++;
        }
        // Only a bare literal counts. A quoted "true" starts with a quote character and falls
        // through to false.
        if (body.startsWith("true", i)) {
            return true;
        }
        if (body.startsWith("false", i)) {
            return false;
        }
        return false;
    }

    // Covers three cases. With no user, it creates mspadmin with a random 10-character salt and a
    // 16-character password, stored both as a hash and as the plain httpProxyPassword. With a user
    // whose stored pair no longer verifies, it issues a new password. Otherwise it changes
    // nothing. Any Throwable is wrapped in MspServiceException.
    public void createDefaultHttpProxyUser() throws MspServiceException {
        try {
            User httpProxyUser = authenticationService.getHttpProxyUser();
            if (httpProxyUser == null) {
                // Letters and digits are drawn from a SecureRandom.
                String salt = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
                String httpProxyPassword = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
                User adminUser = new User(salt)
                        .setFullName("MSP Admin")
                        .setLogin("mspadmin")
                        .setAdministrator(true)
                        .setDeleted(false)
                        .setType(User.TYPE.HTTP_PROXY)
                        .setDescription("")
                        .setFirstLogin(true)
                        .setTenant(null)
                        .setEmail(null)
                        .setState(User.STATE.ENABLED)
                        .setAdded(DatetimeUtils.getCurrentDatetime())
                        .setUpdated(DatetimeUtils.getCurrentDatetime())
                        .updatePassword(httpProxyPassword)
                        .setHttpProxyPassword(httpProxyPassword)
                        .setLoggedInCount(0)
                        .setTwoFaInfo(new TwoFaInfo().setEnabled(false));

                // The role found by the name "Administrator" is attached before saving.
                Role administratorRole = gr.getSingleByAttribute(Role.class, null, new Object[]{"name", "Administrator"});
                adminUser.setRole(administratorRole);
                gr.saveAndFlush(adminUser);
            } else if (!hasUsableHttpProxyPassword(httpProxyUser)) {
                /*
                 * The stored 'mspadmin' row is in an unusable state for HTTP proxy
                 * authentication: the password is empty (never set) or
                 * 'httpProxyPassword' no longer matches the stored password hash.
                 * Repair the pair with a fresh, self-consistent password so
                 * the background HTTP proxy client can authenticate again.
                 */
                String httpProxyPassword = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
                // updatePassword and setHttpProxyPassword get the same value, so
                // hasUsableHttpProxyPassword passes afterwards.
                httpProxyUser.updatePassword(httpProxyPassword)
                        .setHttpProxyPassword(httpProxyPassword)
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(httpProxyUser);
            }
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    /**
     * Whether a stored HTTP-proxy 'mspadmin' row can actually authenticate.
     * <p>
     * Requires a non-null 'httpProxyPassword' that verifies against the stored
     * password hash. A missing password or one that is out of sync fails and
     * must be repaired before the HTTP proxy login can succeed.
     */
    static boolean hasUsableHttpProxyPassword(User httpProxyUser) throws Exception {
        String httpProxyPassword = httpProxyUser.getHttpProxyPassword();
        return httpProxyPassword != null && httpProxyUser.isCorrectPassword(httpProxyPassword);
    }

    // Returns false when disconnected, when there is no MSP record, when no features are
    // registered, or when the master version is empty. Otherwise it is true if any feature is
    // newer than the local version but no newer than the master; for example, local 1.2.0, feature
    // 1.3.0 and master 1.3.1 give true.
    public boolean isIncompatibilityWithMasterTenant() throws MspServiceException {
        try {
            // Boolean.TRUE.equals treats a null result as not connected.
            boolean isConnected = Boolean.TRUE.equals(standaloneSocketConnectionService.isConnected());
            if (!isConnected) {
                return false;
            }
            MSPInfo mspInfo = mspService.getMSP();
            if (mspInfo == null) {
                return false;
            }
            if (HttpProxyConstants.COMPATIBILITY_IMPACTING_FEATURES.isEmpty()) {
                return false;
            }
            String mtVersion = mspInfo.getVersion();
            if (mtVersion == null || mtVersion.isEmpty()) {
                return false;
            }
            // The master version is shortened through HttpProxyUtil before comparing, so both
            // sides are in the same short form.
            String mtShortVersion = HttpProxyUtil.extractShortVersion(mtVersion);
            String rtShortVersion = VersionService.getProductVersion().getShortVersion();
            for (HttpProxyConstants.CompatibilityImpactingFeature feature : HttpProxyConstants.COMPATIBILITY_IMPACTING_FEATURES) {
                String impactingVersion = feature.getIntroducedShortVersion();
                //MT supports the feature, but RT does not
                if (VersionComparator.compare(rtShortVersion, impactingVersion, 3) < 0 && VersionComparator.compare(impactingVersion, mtShortVersion, 3) <= 0) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    // True when some registered feature is newer than the local version and multitenancy mode is
    // off. It does not consult the master tenant at all; for example, local 1.2.0 with a 1.3.0
    // feature gives true in standalone mode.
    public boolean isIncompatibilityWithMasterTenantPossible() throws MspServiceException {
        try {
            String localShortVersion = VersionService.getProductVersion().getShortVersion();
            boolean newerFeatureRegistered = HttpProxyConstants.COMPATIBILITY_IMPACTING_FEATURES.stream()
                    .anyMatch(f -> VersionComparator.compare(localShortVersion, f.getIntroducedShortVersion(), 3) < 0);
            return newerFeatureRegistered && !MultitenancyInfoService.isMultitenancyModeEnabled();
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    // A null version keeps the stored one, so only the capabilities can change. The record is
    // saved only when hasVerCompatibleInfoChanged reports a difference, and a null after reattach
    // ends the call silently.
    public void updateMSPVersionCompatibleInfo(MSPInfo msp, String version, String capabilities) throws MspServiceException {
        try {
            msp = gr.reattach(msp);
            if (msp == null) {
                return;
            }
            String effectiveVersion = version != null ? version : msp.getVersion();
            if (msp.hasVerCompatibleInfoChanged(effectiveVersion, capabilities)) {
                msp.setVersion(effectiveVersion)
                        .setCapabilities(capabilities);
                gr.save(msp);
            }
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    // A missing or unparsable header gives false.
    public boolean isProxyRequest(HttpServletRequest request) {
        return getProxyHeader(request)
                .map(HttpProxyHeaderDto::isProxy)
                .orElse(false);
    }

    /**
     * Returns the tenant identifier parsed from an HTTP proxy request header,
     * or {@code null} when the request is not an HTTP proxy request or the
     * parsed value is not a canonical UUID.
     * <p>
     * The raw tenant string is only returned when it is in canonical UUID form
     * ({@link HttpProxyUtil#isCanonicalUuid}); any other value yields {@code null}.
     *
     * @param request incoming HTTP request
     * @return validated canonical tenant id, or {@code null}
     */
    public String getHttpProxyRequestTid(HttpServletRequest request) {
        return getProxyHeader(request)
                .filter(HttpProxyHeaderDto::isProxy)
                .map(HttpProxyHeaderDto::getTenantUuid)
                .filter(HttpProxyUtil::isCanonicalUuid)
                .orElse(null);
    }

    // Returns empty both when the header is absent and when it fails to parse, so callers never
    // see a parse exception.
    public static Optional<HttpProxyHeaderDto> getProxyHeader(HttpServletRequest request) {
        String header = request.getHeader("http-proxy-info");
        if (header == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(OBJECT_MAPPER.readValue(header, HttpProxyHeaderDto.class));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    // The entity's own content type is preferred. Otherwise the first Content-Type header is used,
    // and null is returned when neither exists.
    private static @Nullable String getContentType(HttpEntity entity, CloseableHttpResponse httpResponse) {
        String contentType = null;
        Header ctHeader = entity != null ? entity.getContentType() : null;
        if (ctHeader != null) {
            contentType = ctHeader.getValue();
        } else {
            Header respCt = httpResponse.getFirstHeader("Content-Type");
            if (respCt != null) contentType = respCt.getValue();
        }
        return contentType;
    }

    // Null or empty text is returned unchanged. The type must equal the HTML or CSS value
    // case-insensitively, which works because callers pass a MIME type without parameters. Other
    // types come back unchanged. In debug mode the finally block logs whether the text changed,
    // the time taken, and the original text.
    private String rewriteResponseContent(String requestId, String tid, String text, String contentType, boolean debug) throws HttpProxyServiceException {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        long startTime = System.currentTimeMillis();
        String rewrittenText = text;
        try {
            if (HttpProxyConstants.RE_WRITE_CONTENT_TYPE.HTML.getValue().equalsIgnoreCase(contentType)) {
                rewrittenText = rewriteHtmlContent(tid, text);
            } else if (HttpProxyConstants.RE_WRITE_CONTENT_TYPE.CSS.getValue().equalsIgnoreCase(contentType)) {
                rewrittenText = rewriteCssContent(tid, text);
            } else {
                if (debug) {
                    alerter.l7info("service.http.proxy.client.response.rewritten.unsupported", contentType);
                }
            }
            return rewrittenText;
        } catch (Throwable t) {
            throw new HttpProxyServiceException(t);
        } finally {
            if (debug) {
                alerter.l7info("service.http.proxy.client.response.rewritten.content", !text.equals(rewrittenText), RenderingUtils.prettyDuration(System.currentTimeMillis() - startTime), requestId, text);
            }
        }
    }

    // Each pattern match is rebuilt as attribute="<prefix><path>"; for example, groups "src" and
    // "img/a.png" with tid "x" give src="/t/x/img/a.png". quoteReplacement keeps any $ or \ in the
    // path literal.
    private String rewriteHtmlContent(String tid,  String text) {
        Matcher matcher = HttpProxyConstants.HTML_URL_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        String tenantPrefix = "/t/" + tid + "/";
        while (matcher.find()) {
            String attr = matcher.group(1);
            String path = matcher.group(2);
            matcher.appendReplacement(result, Matcher.quoteReplacement(attr + "=\"" + tenantPrefix + path + "\""));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String rewriteCssContent(@NN String tid,  @NN String css) {
        // Prefixes url(...) values that start with a slash, with or without a quote. For example,
        // with tid "x", url('/img/a.png') becomes url('/t/x/img/a.png'). A value already under /t/
        // and a relative url(img.png) are left unchanged.
        return css.replaceAll("url\\((['\"]?)/(?!(t/))", "url($1/t/" + tid + "/");
    }

}
