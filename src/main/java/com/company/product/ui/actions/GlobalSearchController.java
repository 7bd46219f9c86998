/*
 * Serves the global search page on GET /globalsearch by passing the globalSearchView name and the
 * HTTP proxy request tid to the parent's handleGetIndex.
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
@RequestMapping("/globalsearch")
public class GlobalSearchController
		extends
		AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {

		return handleGetIndex(locale,
				"globalSearchView",
				response,
				httpProxyClientService.getHttpProxyRequestTid(request));
	}

}
