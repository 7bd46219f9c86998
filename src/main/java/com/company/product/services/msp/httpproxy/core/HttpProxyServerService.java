/*
 * Decides whether a request for a remote tenant should be proxied, and forwards it over the remote
 * tenant connection, writing the returned text or binary file back to the servlet response. The
 * tenant id comes from the request path or, failing that, from a same-origin Referer. Proxying
 * needs three things: a remote tenant whose reported version is supported, and a caller who is an
 * authenticated master-tenant user with the view-tenants permission, that permission being
 * re-checked against stored user data. Two caches back these checks: per-tenant compatibility
 * answers guarded by a generation counter, and per-user access decisions that expire on a
 * nanosecond clock. The tenant-enable and license hooks reset both caches, while the debug-config
 * hook leaves the access cache alone.
 */
package com.company.product.services.msp.httpproxy.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.operations.ManageSecurityTokenOperation;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.httpproxy.HttpProxyConstants;
import com.company.product.services.msp.httpproxy.core.call.HttpProxyRequest;
import com.company.product.services.msp.httpproxy.core.call.HttpProxyResponse;
import com.company.product.services.msp.httpproxy.util.HttpProxyUtil;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.debug.DebugConfigService;
import com.company.product.services.util.debug.model.HttpProxyDebugConfig;
import com.company.product.utils.FileUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.tomcat.TomcatThreadPoolMetricsLogger;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class HttpProxyServerService extends CommonHttpProxyService {
	/**
	 * Access decisions from a successful lookup are reused for this long.
	 */
	private static final long CURRENT_ACCESS_TTL_NANOS = TimeUnit.SECONDS.toNanos(10);
	/**
	 * After a failed lookup, the fallback answer is kept only this briefly, so the lookup is
	 * retried soon.
	 */
	private static final long CURRENT_ACCESS_FAILURE_TTL_NANOS = TimeUnit.SECONDS.toNanos(2);
	/**
	 * When a lookup fails, a previously allowed user stays allowed only while the last successful
	 * verification is younger than this.
	 */
	private static final long CURRENT_ACCESS_GRACE_NANOS = TimeUnit.SECONDS.toNanos(20);
	/**
	 * Soft cap on currentAccessCache, enforced in hasCurrentAccess by pruning before each insert.
	 */
	private static final int CURRENT_ACCESS_CACHE_MAX_SIZE = 1024;

	@Autowired
	private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
	@Autowired
	private TenantService tenantService;
	@Autowired
	protected DebugConfigService debugConfigService;

	/**
	 * Per-tenant compatibility answers, keyed by tenant id. Failed lookups are never stored.
	 */
	private final Map<String, Boolean> cachedSupportMap = new ConcurrentHashMap<>();
	/**
	 * Incremented on every reset or invalidation, so a compatibility lookup already in flight can
	 * tell that its result is stale.
	 */
	private final AtomicLong cachedSupportGeneration = new AtomicLong();
	/**
	 * One counter per tenant id, feeding generateRequestId.
	 */
	private final Map<String, AtomicLong> requestCounter =new ConcurrentHashMap<>();
	/**
	 * Per-user access decisions, keyed by user id.
	 */
	private final Map<Long, CurrentAccess> currentAccessCache = new ConcurrentHashMap<>();

	/**
	 * Any failure is alerted and rethrown wrapped, and it skips the remaining steps. The
	 * initialized message sits in finally, so it is logged even when setup fails.
	 */
	public void onTenantAfterEnable() throws HttpProxyServiceException {
		try {
			setUpDebug();
			setUpCachedSupportMap();
			currentAccessCache.clear();
			setUpTomcatMetrics();
		} catch (Throwable t) {
			alerter.error(t);
			throw new HttpProxyServiceException(t);
		} finally {
			alerter.l7info("service.http.proxy.server.initialized");
		}
	}

	/**
	 * Same reset sequence as onTenantAfterEnable, run after a license install.
	 */
	public void onNewLicenseInstalled() throws HttpProxyServiceException {
		try {
			setUpDebug();
			setUpCachedSupportMap();
			currentAccessCache.clear();
			setUpTomcatMetrics();
		} catch (Throwable t) {
			alerter.error(t);
			throw new HttpProxyServiceException(t);
		} finally {
			alerter.l7info("service.http.proxy.server.licensed");
		}
	}

	/**
	 * Failures are only alerted, not rethrown. Cached access decisions are kept here.
	 */
	public void onDebugConfigChanged() {
		try {
			setUpDebug();
			setUpCachedSupportMap();
			setUpTomcatMetrics();
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * A failure to forward is absorbed by the inner catch and still rendered with status 200. A
	 * failure to build the request or write the response reaches the outer catch, which answers
	 * 500 with a message.
	 */
	public void forwardRequest(String tid, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		long startTime = System.currentTimeMillis();
		HttpProxyRequest proxyRequest = null;
		HttpProxyResponse proxyResponse = new HttpProxyResponse();
		try {
			proxyRequest = createHttpProxyRequest(tid, httpRequest);
			// Tags every log line of this request with its id. It is removed in finally so that a
			// pooled thread does not carry it into the next request.
			ThreadContext.put("requestId", HttpProxyUtil.getRequestId(proxyRequest.getMethod().toString(), proxyRequest.getRequestId()));
			try {
				Future<Object> future = remoteTenantConnectionInfoService.forwardRequest(proxyRequest);
				// Blocks, with no timeout, until the remote tenant answers.
				proxyResponse = (HttpProxyResponse) future.get();
			} catch (Throwable t) {
				// The response here is still the empty one created above, now carrying only the
				// failure reason. It is rendered below like a normal answer.
				proxyResponse.setFailureReason(Lang.get("service.http.proxy.server.forward.request.error.reason2", Utils.getDescription(t)));
				alerter.l7error("service.http.proxy.server.forward.request.failed2", proxyResponse.getFailureReason());
				alerter.error(t);
			}
			httpResponse.setStatus(HttpServletResponse.SC_OK);
			if (isStreamBinary(proxyResponse)) {
				handleStreamBinaryResponse(httpResponse, proxyResponse);
			} else {
				handleTextResponse(httpResponse, proxyResponse);
			}
		} catch (Throwable t) {
			String failedMessage = Lang.get("service.http.proxy.server.forward.request.error.reason1", Utils.getDescription(t));
			try {
				// Once any body has been flushed, the status can no longer change, so only the
				// message is appended.
				if (!httpResponse.isCommitted()) {
					httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				httpResponse.getWriter().println(failedMessage);
			} catch (Throwable t2) {
				alerter.error(t2);
			}
			alerter.l7error("service.http.proxy.server.forward.request.failed", failedMessage);
			alerter.error(t);
		} finally {
			long duration = System.currentTimeMillis() - startTime;
			// Summarises the request when the tenant is in debug mode or the request took over
			// 5000 ms.
			if (isEnabledDebugMode(tid) || duration > 5000) {
				alerter.l7debug("service.http.proxy.server.forward.request.finished", httpRequest.getRequestURI(), httpRequest.getContentType(),
						httpResponse.getContentType(), httpResponse.getStatus(), getDurationLevel(duration), RenderingUtils.prettyDuration(duration));
			}
			if (isDebugRequestResponse(tid, httpRequest.getRequestURI())) {
				alerter.l7debug("service.http.proxy.server.http.request.response", HttpProxyUtil.buildRequestLog(httpRequest), HttpProxyUtil.buildResponseLog(httpResponse));
				// proxyRequest is null when createHttpProxyRequest threw, so there is no request
				// id to log.
				if (proxyRequest != null && isDebugResponseContent(tid, httpRequest.getRequestURI())) {
					// For binary answers only the temp file path is logged, since
					// handleStreamBinaryResponse has already deleted the file.
					String content = proxyResponse.getBinaryFile() != null ? proxyResponse.getBinaryFile().getAbsolutePath() : proxyResponse.getText();
					alerter.l7debug("service.http.proxy.server.http.proxy.response.content",
							proxyRequest.getUri(), HttpProxyUtil.getRequestId(proxyRequest.getMethod().toString(),
							proxyRequest.getRequestId()),
							content);
				}
			}
			ThreadContext.remove("requestId");
		}
	}

	/**
	 * Multipart requests carry their parts in their own argument with a null text body, and other
	 * requests the reverse. The debug flags are computed once here and travel with the request.
	 */
	private HttpProxyRequest createHttpProxyRequest(String tid, HttpServletRequest httpRequest) throws IOException {
		boolean isMultipart = HttpProxyUtil.isMultipart(httpRequest);
		return HttpProxyRequest.create(generateRequestId(tid), tid, HttpProxyRequest.buildUri(tid, httpRequest.getRequestURI()),
				convertRequestMethod(httpRequest),
				isMultipart ? null : HttpProxyUtil.getRequestBody(httpRequest), isMultipart  ? HttpProxyUtil.getRequestBodyForMultipart(httpRequest) : null,
				HttpProxyUtil.getMapRequestDetails(httpRequest), isEnabledDebugMode(tid),
				isDebugRequestResponse(tid, httpRequest.getRequestURI()), isDebugResponseContent(tid, httpRequest.getRequestURI()), 0);
	}

	/**
	 * Only POST and GET are accepted. Any other method throws, which forwardRequest turns into a
	 * 500.
	 */
	private HttpProxyConstants.METHOD convertRequestMethod(HttpServletRequest httpRequest) {
		switch (httpRequest.getMethod()) {
		case "POST":
			return HttpProxyConstants.METHOD.POST;
		case "GET":
			return HttpProxyConstants.METHOD.GET;
		default:
			throw new IllegalArgumentException(Lang.get("service.http.proxy.request.method.unsupported", httpRequest.getMethod()));
		}
	}

	/**
	 * The content type is checked as given and again with its parameters stripped. For example,
	 * "application/pdf; name=a" is also checked as "application/pdf".
	 */
	private boolean isStreamBinary(HttpProxyResponse proxyResponse) {
		return proxyResponse.isBinary() || HttpProxyUtil.isBinaryMimeType(proxyResponse.getContentType())
				|| HttpProxyUtil.isBinaryMimeType(proxyResponse.getContentType()!= null ? proxyResponse.getContentType().split(";", 2)[0].trim() : null);
	}

	/**
	 * The UTF-8 encoding is set before getWriter is called, because the servlet API ignores
	 * encoding changes after the writer is obtained. text/html is used only when neither side has
	 * set a type.
	 */
	private void handleTextResponse(HttpServletResponse httpResponse, HttpProxyResponse proxyResponse) throws IOException {
		httpResponse.setCharacterEncoding(StandardCharsets.UTF_8.name());
		if (!StringUtils.isEmpty(proxyResponse.getContentType())) {
			httpResponse.setContentType(proxyResponse.getContentType());
		} else {
			if (httpResponse.getContentType() == null) {
				httpResponse.setContentType("text/html; charset=UTF-8");
			}
		}
		httpResponse.getWriter().write(proxyResponse.getText());
	}

	/**
	 * The answer's body is the temp file named by the proxy response. A missing file throws, which
	 * ends up as a 500.
	 */
	private void handleStreamBinaryResponse(HttpServletResponse httpResponse, HttpProxyResponse proxyResponse) throws IOException {
		httpResponse.setContentType(proxyResponse.getContentType());
		if (proxyResponse.getContentDisposition() != null) {
			httpResponse.setHeader("Content-Disposition", proxyResponse.getContentDisposition());
		}
		File tempFile = proxyResponse.getBinaryFile();
		if (tempFile == null) {
			throw new IllegalStateException(Lang.get("service.http.proxy.server.stream.binary.file.missing"));
		}
		long actualLength = tempFile.length();
		// An empty file leaves Content-Length unset rather than sending zero.
		if (actualLength > 0) {
			httpResponse.setContentLengthLong(actualLength);
		}
		// try-with-resources also closes the servlet output stream, which completes the response
		// body.
		try (InputStream in = new BufferedInputStream(new FileInputStream(tempFile)); ServletOutputStream out = httpResponse.getOutputStream()) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
		} finally {
			// The temp file is deleted whether or not the copy succeeded.
			FileUtils.deleteQuietly(tempFile);
			alerter.l7debug("service.http.proxy.server.temp.file.deleted", tempFile.getAbsolutePath());
		}
	}

	/**
	 * Ids start at 1 for each tenant. When a counter reaches Long.MAX_VALUE it is reset to 0, so
	 * the next id is 1 again.
	 */
	private long generateRequestId(String tid) {
		requestCounter.putIfAbsent(tid, new AtomicLong(0));
		if (requestCounter.get(tid).get() == Long.MAX_VALUE) {
			requestCounter.get(tid).set(0);
		}
		return requestCounter.get(tid).incrementAndGet();
	}

	private void setUpCachedSupportMap() {
		// Bumping the generation keeps a lookup that started before this reset
		// from leaving its result in the cache.
		cachedSupportGeneration.incrementAndGet();
		cachedSupportMap.clear();
	}

	/**
	 * Drops one tenant's answer and bumps the generation, so a lookup already running for any
	 * tenant will not keep its result.
	 */
	public void invalidateCompatibleSupport(String tid) {
		if (tid == null) {
			return;
		}
		cachedSupportGeneration.incrementAndGet();
		cachedSupportMap.remove(tid);
	}

	/**
	 * A tenant listed in the debug config with the compatible flag off is reported unsupported
	 * without querying the tenant.
	 */
	private boolean resolveCompatibleSupport(String tid, HttpProxyDebugConfig debugConfig) throws Exception {
		if (debugConfig.getTenants().contains(tid) && !debugConfig.isCompatible()) {
			return false;
		}
		return isRemoteTenantCompatibleSupport(tid);
	}

	/**
	 * Tomcat thread-pool metrics are logged only while proxy debug is on.
	 */
	private void setUpTomcatMetrics() {
		HttpProxyDebugConfig config = debugConfigService.getDebugConfig().getHttpProxyDebugConfig();
		if (config.isDebug()) {
			TomcatThreadPoolMetricsLogger.enable();
		} else {
			TomcatThreadPoolMetricsLogger.disable();
		}
	}

	/**
	 * The path info "/abc/api/x" yields "abc", the text between the first and second slash. "/abc"
	 * has no second slash, so the Referer is tried instead. Errors are alerted, and null is
	 * returned when nothing was found.
	 */
	public String getTid(HttpServletRequest request) {
		String tid = null;
		String localPath;
		try {
			localPath = request.getPathInfo();
			if (localPath != null) {
				int firstSlash = localPath.indexOf("/");
				int secondSlash = localPath.indexOf("/", firstSlash + 1);
				if (secondSlash != -1) {
					tid = localPath.substring(firstSlash + 1, secondSlash);
				}
			}
			if (StringUtils.isEmpty(tid)) {
				tid = getTidFromReferer(request);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
		return tid;
	}

	// Resolves the tenant from the Referer when it points to a tenant page
	// (<context>/t/<tid>/...). The Referer is browser-supplied, so a Referer
	// from another origin is ignored.
	private static String getTidFromReferer(HttpServletRequest request) {
		String referer = request.getHeader("Referer");
		if (StringUtils.isEmpty(referer)) {
			return null;
		}
		URI refererUri;
		try {
			refererUri = new URI(referer);
		} catch (URISyntaxException e) {
			return null;
		}
		if (!isSameOriginRequest(request, refererUri)) {
			return null;
		}
		// With context "/app", a Referer path of "/app/t/abc/home" yields "abc". The raw path is
		// used, so percent-encoded characters stay encoded.
		String tenantPagePrefix = request.getContextPath() + "/t/";
		String path = refererUri.getRawPath();
		if (path != null && path.startsWith(tenantPagePrefix)) {
			return path.substring(tenantPagePrefix.length()).split("/")[0];
		}
		return null;
	}

	/**
	 * A Sec-Fetch-Site header, when present, decides alone. Without it, only the Referer host is
	 * compared with the server name, ignoring scheme and port.
	 */
	private static boolean isSameOriginRequest(HttpServletRequest request, URI refererUri) {
		String fetchSite = request.getHeader("Sec-Fetch-Site");
		if (fetchSite != null) {
			return "same-origin".equalsIgnoreCase(fetchSite);
		}
		String refererHost = refererUri.getHost();
		return refererHost != null && refererHost.equalsIgnoreCase(request.getServerName());
	}

	public boolean isProxyRequest(String tid, HttpServletRequest request) {
		// Evaluation short-circuits, so the compatibility and authentication checks run only for
		// remote tenants, and authentication only when the tenant is compatible.
		return MultitenancyInfoService.isRemoteTenant(tid) && isCompatibleSupport(tid) && isMspAdminAuthenticated(request);
	}

	/**
	 * A cache miss runs the lookup, then stores it with putIfAbsent. If another thread stored
	 * first, that answer wins. If the generation moved during the lookup, this entry is removed
	 * again, but this caller still gets its own answer.
	 */
	public boolean isCompatibleSupport(String tid) {
		if (tid == null) {
			return false;
		}
		Boolean cached = cachedSupportMap.get(tid);
		if (cached != null) {
			return cached;
		}

		// The snapshot is taken before the lookup, so a reset that happens during it is detected
		// below.
		long generation = cachedSupportGeneration.get();
		HttpProxyDebugConfig debugConfig = debugConfigService.getDebugConfig().getHttpProxyDebugConfig();
		boolean supported;
		try {
			supported = resolveCompatibleSupport(tid, debugConfig);
		} catch (Exception e) {
			// A failed lookup is answered with false but not cached, so the next call retries it.
			alerter.error(e);
			return false;
		}
		Boolean previous = cachedSupportMap.putIfAbsent(tid, supported);
		if (previous != null) {
			return previous;
		}
		if (cachedSupportGeneration.get() != generation) {
			// The two-argument remove deletes only if the map still holds this thread's value,
			// leaving a newer entry intact.
			cachedSupportMap.remove(tid, supported);
		}
		return supported;
	}

	boolean isRemoteTenantCompatibleSupport(String tid) throws Exception {
		// The tenant is read as the master system user. An unknown tenant, or one without remote
		// info, is unsupported.
		RemoteTenantInfo remoteTenantInfo = new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				Tenant tenant = tenantService.getTenantByUuid(tid);
				return tenant != null ? (T) tenant.getRemoteTenantInfo() : null;
			}
		}.runAsMasterSystem();

		if (remoteTenantInfo == null) {
			return false;
		}
		return isSupportVersionCompatible(remoteTenantInfo.getVersion());
	}

	/**
	 * A version is supported when its short form is at or above the fixed minimum, or when it and
	 * its build number match any rule in SUPPORT_OLD_VERSIONS.
	 */
	public boolean isSupportVersionCompatible(String fullVersion) {
		if (fullVersion == null) {
			return false;
		}
        
		String shortVersion = HttpProxyUtil.extractShortVersion(fullVersion);
		int buildNumber = HttpProxyUtil.extractBuildNumber(fullVersion);
		boolean isSupportFromVersion = VersionComparator.compare(shortVersion, "11.3.0") >= 0;

		boolean isSupportOldVersion = Arrays.stream(HttpProxyConstants.SUPPORT_OLD_VERSIONS.values())
				.anyMatch(rule -> HttpProxyUtil.compareVersionSupport(shortVersion, buildNumber, rule.getValue()));

		return isSupportFromVersion || isSupportOldVersion;
	}

	/**
	 * The current thread's authentication is preferred. Otherwise the SecurityContext stored in
	 * the session under Spring's default key is used, and no session is created.
	 */
	public boolean isMspAdminAuthenticated(HttpServletRequest request) {
		Authentication auth = AuthenticationInfoService.getCurrentAuth();
		if (isMspAdminAuthorized(auth)) {
			return true;
		}

		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}

		Object ctx = session.getAttribute("SPRING_SECURITY_CONTEXT");
		if (!(ctx instanceof SecurityContext)) {
			return false;
		}

		return isMspAdminAuthorized(((SecurityContext) ctx).getAuthentication());
	}

	/**
	 * Rejects the default system user, users outside the master tenant, a pending second factor
	 * and a token without the view-tenants permission. Even then, access must be confirmed against
	 * stored data through hasCurrentAccess.
	 */
	public boolean isMspAdminAuthorized(Authentication auth) {
		if (!(auth instanceof UserAuthenticationToken) || !auth.isAuthenticated()) {
			return false;
		}

		UserAuthenticationToken userAuth = (UserAuthenticationToken) auth;
		if (PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(userAuth.getUserId())
				|| !MultitenancyInfoService.isMasterTenant(userAuth.getTenantIdentifier())
				|| userAuth.getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING
				|| !userAuth.hasPermission("PERMISSION_VIEW_TENANTS")) {
			return false;
		}

		Long userId = userAuth.getUserId();
		return userId != null && hasCurrentAccess(userId);
	}

	/**
	 * Comparing differences rather than raw values keeps the expiry checks correct across
	 * System.nanoTime wraparound.
	 */
	boolean hasCurrentAccess(Long userId) {
		if (userId == null) {
			return false;
		}

		long now = nanoTime();
		CurrentAccess cached = currentAccessCache.get(userId);
		// A hit requires now to be strictly before expiry. An expired entry is still used below as
		// the fallback on failure.
		if (cached != null && now - cached.expiresAtNanos < 0) {
			return cached.allowed;
		}

		boolean allowed;
		long ttl;
		long verifiedAt;
		try {
			allowed = loadCurrentAccess(userId);
			ttl = CURRENT_ACCESS_TTL_NANOS;
			verifiedAt = now;
		} catch (Exception e) {
			alerter.warn(e);
			// The old verifiedAt is carried forward, so repeated failures cannot stretch the grace
			// period. For example, verified at 0 s and expired at 10 s, failures at 11 s, 13 s and
			// so on keep answering true until 20 s, then false.
			allowed = cached != null && cached.allowed && now - cached.verifiedAtNanos < CURRENT_ACCESS_GRACE_NANOS;
			ttl = CURRENT_ACCESS_FAILURE_TTL_NANOS;
			verifiedAt = cached != null ? cached.verifiedAtNanos : now;
		}

		// At the cap, expired entries are dropped first. If the cache is still full, it is
		// emptied, and every user is then looked up again.
		if (currentAccessCache.size() >= CURRENT_ACCESS_CACHE_MAX_SIZE) {
			currentAccessCache.values().removeIf(entry -> now - entry.expiresAtNanos >= 0);
			if (currentAccessCache.size() >= CURRENT_ACCESS_CACHE_MAX_SIZE) {
				currentAccessCache.clear();
			}
		}
		currentAccessCache.put(userId, new CurrentAccess(allowed, now + ttl, verifiedAt));
		return allowed;
	}

	/**
	 * Package-private so that the clock can be replaced.
	 */
	long nanoTime() {
		return System.nanoTime();
	}

	/**
	 * An empty SecurityContext is installed so that the caller's authentication is not in place
	 * during runAsMasterSystem. The original is restored in finally, even on failure.
	 */
	boolean loadCurrentAccess(Long userId) throws Exception {
		SecurityContext original = SecurityContextHolder.getContext();
		SecurityContextHolder.setContext(SecurityContextHolder.createEmptyContext());
		try {
			Boolean allowed = new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
						@Override
						public <R> R execute() throws Exception {
							User user = gr.get(User.class, userId);
							// A user with no stored record or no role is denied.
							if (user == null || user.getRole() == null) {
								return (R) Boolean.FALSE;
							}
							// A user with no tenant is checked with tenant uuid "0". The tenant
							// and role are reattached before they are used.
							String tenantUuid = user.getTenant() == null ? "0"
									: gr.reattach(user.getTenant()).getUuid();
							Role role = gr.reattach(user.getRole());
							return (R) Boolean.valueOf(grantsTenantDrilldown(user, tenantUuid, role));
						}
					});
				}
			}.runAsMasterSystem();
			// Any result other than TRUE, including null, counts as denied.
			return Boolean.TRUE.equals(allowed);
		} finally {
			SecurityContextHolder.setContext(original);
		}
	}

	/**
	 * Checks whether an enabled, non-deleted inner user, with the given role in the
	 * given tenant, is granted the permission to view tenants.
	 */
	static boolean grantsTenantDrilldown(User user, String tenantUuid, Role role) {
		// The permission is computed from freshly collected tokens with the two-factor status set
		// to not required, so a pending second factor does not affect this check.
		if (role == null || user.getState() != User.STATE.ENABLED || Boolean.TRUE.equals(user.isDisabled())
				|| Boolean.TRUE.equals(user.getDeleted()) || user.isSystemUser() || !user.isInnerUser()) {
			return false;
		}
		return ManageSecurityTokenOperation
				.collectSecurityTokensFrom(user, tenantUuid, null, role, UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED)
				.hasPermission("PERMISSION_VIEW_TENANTS");
	}

	/**
	 * Both times come from nanoTime. verifiedAtNanos records the last successful lookup, not the
	 * last write.
	 */
	private static final class CurrentAccess {
		final boolean allowed;
		final long expiresAtNanos;
		final long verifiedAtNanos;

		CurrentAccess(boolean allowed, long expiresAtNanos, long verifiedAtNanos) {
			this.allowed = allowed;
			this.expiresAtNanos = expiresAtNanos;
			this.verifiedAtNanos = verifiedAtNanos;
		}
	}

	/**
	 * Switches the "HttpProxy" logger between DEBUG and INFO.
	 */
	private void setUpDebug() {
		if (debugConfigService.getDebugConfig().getHttpProxyDebugConfig().isDebug()) {
			Configurator.setLevel("HttpProxy", Level.DEBUG);
		} else {
			Configurator.setLevel("HttpProxy", Level.INFO);
		}
	}

	private boolean isEnabledDebugMode() {
		return debugConfigService.getDebugConfig().getHttpProxyDebugConfig().isDebug();
	}

	/**
	 * Tenant-level debug needs global proxy debug on and the tenant listed in the debug config.
	 */
	private boolean isEnabledDebugMode(String tid) {
		return isEnabledDebugMode() && debugConfigService.getDebugConfig().getHttpProxyDebugConfig().getTenants().contains(tid);
	}

	private boolean isDebugRequestResponse(String tid, String uri) {
		return isEnabledDebugMode(tid) && debugConfigService.getDebugConfig().getHttpProxyDebugConfig().isRequestResponse() && isDebugUri(uri);
	}

	/**
	 * The configured URI is a comma-separated list of substrings. "api/a, report" matches any URI
	 * containing "api/a" or "report", and an empty entry as in "a,,b" matches every URI.
	 */
	private boolean isDebugUri(String uri) {
		if(StringUtils.isEmpty(uri)) {
			return false;
		}
		String configUri = debugConfigService.getDebugConfig().getHttpProxyDebugConfig().getUri();
		if(StringUtils.isEmpty(configUri)) {
			return false;
		}
		String[] uriParts = configUri.split(",");
		for(String part : uriParts) {
			if(uri.contains(part.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs tenant debug, the response-content flag and a matching URI.
	 */
	private boolean isDebugResponseContent(String tid, String uri) {
		return isEnabledDebugMode(tid) && debugConfigService.getDebugConfig().getHttpProxyDebugConfig().isResponseContent() && isDebugUri(uri);
	}

}
