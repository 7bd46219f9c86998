/*
 * Forces HTTPS and serves the resources of the start, down and system error pages from a servlet
 * filter. A plain HTTP request is redirected to the same host, path and query on the port read in
 * init. On a secure request, a POST is answered with JSON from OpenApiController, and any other
 * method is routed by servlet path. Image token paths stream a fixed file, the three JSP paths get
 * attributes and continue down the chain, and anything else is redirected to the root. init must
 * run before doFilter, because the redirect port is set only there.
 */
package com.company.product.ui.loading;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.ui.actions.open.OpenApiController;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class LoadingFilter implements Filter {

	/**
	 * The JSP branches hand these token strings to the pages as attribute values, and the image
	 * cases in handleDefault match the same strings with a leading slash, so a renamed token must
	 * be changed in both places.
	 */
	private static final String BG_TOKEN = "BG_TOKEN";
	private static final String LOGO = "LOGO";
	private static final String BG_LOADING = "BG_LOADING";
	private static final String BG_STARTING = "BG_STARTING";

	private static final String IMG_FAIL_SYSTEM = "IMG_FAIL_SYSTEM";
	private static final String IMG_MAINTENANCE = "IMG_MAINTENANCE";

	private static final String ICON_EMAIL = "ICON_EMAIL";
	private static final String ICON_PHONE = "ICON_PHONE";
	private static final String ICON_LOADING = "ICON_LOADING";

	private static final String ERROR_TOKEN = "ERROR_TOKEN";

	private static final String INDEX_JSP = "/index.jsp";
	private static final String DOWN_JSP = "/down.jsp";
	private static final String SYSTEM_ERROR_JSP = "/jsp/systemError.jsp";

	private static final String METHOD_POST = "POST";

	/**
	 * Filled once in init from the "webui.port" setting and used as the port of every HTTPS
	 * redirect.
	 */
	private String httpsProductionPort;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// The settings service is built here only to read the port and is not kept.
		UserdataSettingsService userdataSettingsService = new UserdataSettingsServiceImpl();
		httpsProductionPort = userdataSettingsService.getValue("webui.port");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		// Check for non-secure connection
		if (!request.isSecure()) {
			StringBuffer urlStr = ((HttpServletRequest) request).getRequestURL();
			URL url = new URL(urlStr.toString());
			String redirectUrl = "https://" + url.getHost() + ":" + httpsProductionPort + url.getPath()
					+ (httpRequest.getQueryString() != null ? "?" + httpRequest.getQueryString() : "");
			((HttpServletResponse) response).sendRedirect(redirectUrl);
		}
		else {
			// The method name is compared case-sensitively, so only exactly "POST" goes to
			// handlePost and every other method is routed by path.
			switch (httpRequest.getMethod()) {
			case METHOD_POST:
				handlePost(httpRequest, response, chain);
				break;
			default:
				handleDefault(httpRequest, response, chain);
				break;
			}
		}
	}

	/**
	 * Never calls chain.doFilter, so a POST never reaches a page; without exactly one requestType
	 * value the response is left with no body and no content type.
	 */
	private void handlePost(HttpServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		Map<String, String[]> parameters = request.getParameterMap();
		String[] appRequest = parameters.get("requestType");
		if (appRequest != null && appRequest.length == 1) {
			// valueOf needs the exact enum constant name, and an unknown name throws
			// IllegalArgumentException out of the filter.
			OpenApiController.OpenApiRequestType requestType = OpenApiController.OpenApiRequestType.valueOf(appRequest[0]);
			// The caller's remote address goes along with the request type, and the returned text
			// becomes the JSON body.
			String textResponse = OpenApiController.handleOpenApiRequest(requestType, null, request.getRemoteAddr());
			response.setContentType("application/json");
			// A null result is written as an empty body.
			response.getOutputStream().write(
					textResponse == null ? new byte[0] : textResponse.getBytes(CommonConstants.UTF8_CHARSET));
		}
	}

	private void handleDefault(HttpServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// The servlet path excludes the context path, so "/app/LOGO" arrives here as "/LOGO".
		String path = request.getServletPath();

		switch (path) {

			// Every image case follows one pattern: it copies a file resolved against the process
			// working directory into the response stream and sets the content type that the
			// container maps from the file name's extension, so .jpg, .png and .gif each get their
			// own type.
			case "/BG_TOKEN": {
				File sourceFile = new File("tomcat/webapp/default/img/branding/background.jpg");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;
			case "/BG_LOADING": {
				File sourceFile = new File("tomcat/webapp/default/img/views/bg/gradient_bg.jpg");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;
			case "/ERROR_TOKEN": {
				File sourceFile = new File("tomcat/webapp/default/img/ctrl/generic/msgbox.png");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;
			case "/LOGO": {
				File sourceFile = new File("tomcat/webapp/default/img/branding/logo_big.png");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;
			case "/IMG_FAIL_SYSTEM": {

				File sourceFile = new File("tomcat/webapp/default/img/branding/graphics_fail.png");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;

			case "/ICON_EMAIL": {

				File sourceFile = new File("tomcat/webapp/default/img/views/icons/footer/icon-email-small.png");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;

			case "/ICON_PHONE": {

				File sourceFile = new File("tomcat/webapp/default/img/views/icons/footer/icon-headphones-small.png");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;
			case "/BG_STARTING": {

				File sourceFile = new File("tomcat/webapp/default/img/views/bg/background_circle.jpg");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;

			case "/ICON_LOADING": {
				File sourceFile = new File("tomcat/webapp/default/img/views/loading/loading.gif");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;

			case "/IMG_MAINTENANCE": {
				File sourceFile = new File("tomcat/webapp/default/img/views/bg/update_overview_bg.png");
				FileUtils.copyFile(sourceFile, response.getOutputStream());
				String mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
				response.setContentType(mimeType);
			}
				break;

			// The down page gets a smaller attribute set than the start pages, and imgFailSystem
			// carries the maintenance image token, so this page shows the maintenance picture in
			// the slot the other pages use for the failure picture.
			case DOWN_JSP: {

				request.setAttribute("pageBackgroundStarting", BG_STARTING);
				request.setAttribute("sourceLogoPath", LOGO);
				request.setAttribute("imgFailSystem", IMG_MAINTENANCE);
				request.setAttribute("iconEmail", ICON_EMAIL);
				request.setAttribute("iconPhone", ICON_PHONE);
				request.setAttribute("iconLoading", ICON_LOADING);
				ProductVersion productVersion = VersionService.getProductVersion();
				request.setAttribute("applicationEmail", productVersion.getSupportEmail());
				request.setAttribute("applicationCopyright", VersionService.getProductVersion().getCopyright());
				request.setAttribute("applicationPhone", productVersion.getPhone());
				request.setAttribute("applicationUrl", productVersion.getWebsiteUrl());
				request.setAttribute("applicationPolicyLink", productVersion.getPrivacyPolicyUrl());
				request.setAttribute("applicationSupportUrl", VersionService.getProductVersion().getSupportUrl());
				// The message key is formatted with the product name as its single argument.
				request.setAttribute("updatingText",
						Lang.get("services.openapi.updating.page.text", new Object[] { productVersion.getProductName() }));
				// Passing down the chain lets the JSP render with the attributes set above.
				chain.doFilter(request, response);
			}
				break;

			// The index and system error pages share one branch and receive the same attributes,
			// including both the starting and updating texts, so either JSP can show either state.
			case INDEX_JSP:
			case SYSTEM_ERROR_JSP: {

				request.setAttribute("pageBackground", BG_TOKEN);
				request.setAttribute("pageBackgroundLoading", BG_LOADING);
				request.setAttribute("pageBackgroundStarting", BG_STARTING);
				request.setAttribute("errorIcon", ERROR_TOKEN);
				request.setAttribute("sourceLogoPath", LOGO);
				request.setAttribute("imgFailSystem", IMG_FAIL_SYSTEM);
				request.setAttribute("iconEmail", ICON_EMAIL);
				request.setAttribute("iconPhone", ICON_PHONE);
				request.setAttribute("iconLoading", ICON_LOADING);
				ProductVersion productVersion = VersionService.getProductVersion();
				request.setAttribute("startingText",
						Lang.get("services.openapi.starting.page.text", new Object[] { productVersion.getProductName() }));
				request.setAttribute("applicationEmail", productVersion.getSupportEmail());
				request.setAttribute("applicationCopyright", VersionService.getProductVersion().getCopyright());
				request.setAttribute("applicationPhone", productVersion.getPhone());
				request.setAttribute("applicationUrl", productVersion.getWebsiteUrl());
				request.setAttribute("applicationPolicyLink", productVersion.getPrivacyPolicyUrl());
				request.setAttribute("applicationSupportUrl", VersionService.getProductVersion().getSupportUrl());
				request.setAttribute("updatingText",
						Lang.get("services.openapi.updating.page.text", new Object[] { productVersion.getProductName() }));
				chain.doFilter(request, response);
			}
				break;
			// Any path not listed above, including "/" itself, is sent a redirect to "/", which
			// the servlet API resolves against the server root rather than the context path.
			default:
				((HttpServletResponse) response).sendRedirect("/");
		}
	}

	/**
	 * Nothing is held open between requests, so there is nothing to release.
	 */
	@Override
	public void destroy() {
	}

}
