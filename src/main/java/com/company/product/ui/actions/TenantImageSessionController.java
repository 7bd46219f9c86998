/*
 * Serves GET /tenantImage?path=... and writes raw image bytes as the response body. A request that
 * httpProxyClientService recognises as proxied is answered from the local brandingService. Any
 * other request is forwarded through mspPreLoadService, which calls "getImageByPath" on
 * STPreLoadManagement for the current tenant identifier. Unlike the other controllers here, it
 * does not extend AbstractController, so its services are injected fields, and its alerter is the
 * bean qualified "AlerterMSPConnection".
 */
package com.company.product.ui.actions;

import com.company.product.api.services.msp.standalone.STPreLoadManagement;
import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.msp.httpproxy.core.HttpProxyClientService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/tenantImage")
public class TenantImageSessionController {

	@Autowired
	private MspPreLoadService mspPreLoadService;

	@Autowired
	@Qualifier("AlerterMSPConnection")
	private Alerter alerter;

	@Autowired
	private BrandingService brandingService;

	@Autowired
	private HttpProxyClientService httpProxyClientService;

	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public byte[] getIndex(Locale locale,
	                       @RequestParam final String path,
	                       Model model,
	                       HttpServletRequest request) {
		// Starts as an empty array, so any failure yields an empty body instead of an error page.
		// Because Throwable is caught, this covers Errors too, and the failure is only reported to
		// the alerter.
		byte[] image = new byte[0];
		try {

			if (httpProxyClientService.isProxyRequest(request)) {
				image = brandingService.getImageByPath(path);
			} else {
				// The target service is named by its simple class name and the method by a string,
				// so renaming either breaks this call without a compile error.
				image = mspPreLoadService.getDataFrom(STPreLoadManagement.class.getSimpleName(),
						"getImageByPath", MultitenancyInfoService.getTenantIdentifier(),
						null,
						path);
			}

		} catch (Throwable ignore) {
			alerter.error(ignore);
		}
		return image;
	}

}
