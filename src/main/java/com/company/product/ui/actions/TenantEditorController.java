/*
 * Serves GET /tenantEditor by handing everything to the inherited handleGetIndex, with the view
 * name "tenantEditorView", the locale, the response and this request's HTTP proxy request id.
 * Headers, checks and model data are whatever handleGetIndex provides.
 */
package com.company.product.ui.actions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/tenantEditor")
public class TenantEditorController extends AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale,
	                             HttpServletResponse response,
	                             HttpServletRequest request) {

		return handleGetIndex(locale, "tenantEditorView", response, httpProxyClientService.getHttpProxyRequestTid(request));
	}

}
