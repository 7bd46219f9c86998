/*
 * Servlet filter that decides, per request, whether an incoming HTTP call belongs to the proxy and
 * how to handle it. Its services and the multitenancy flag are looked up once in init, so init
 * must run before doFilter. In multitenancy mode the server service resolves a tenant identifier,
 * and proxy requests are forwarded for that tenant, bypassing the rest of the chain. Otherwise,
 * proxy requests on the tenant instance continue down the chain with failures logged. All other
 * requests pass through untouched.
 */
package com.company.product.services.msp.httpproxy.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Web filter implementation to manage incoming requests on instance/tenant sides
 *
 */
public class HttpProxyFilter implements Filter {

  private Alerter alerter;

  private HttpProxyServerService  httpProxyServerService;
  private HttpProxyClientService  httpProxyClientService;

  /**
   * Captured once at init, so a later change of multitenancy mode is not seen by this filter.
   */
  private boolean isMtModeEnabled;

  @Override
  public void init(FilterConfig config) throws ServletException {
    WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(config.getServletContext());

    isMtModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();

    alerter = (Alerter) context.getBean("AlerterHttpProxy");

    httpProxyServerService  = context.getBean(HttpProxyServerService.class);
    httpProxyClientService  = context.getBean(HttpProxyClientService.class);

  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    // Non-HTTP requests cannot be checked for a tenant or proxy path, so they are logged and
    // passed along unchanged.
    if(!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse)) {
      alerter.l7info("service.http.proxy.filter.unsupported.http.request", servletRequest);
      filterChain.doFilter(servletRequest, servletResponse);
      return;
    }

    if(isMtModeEnabled) {
      String tid = httpProxyServerService.getTid((HttpServletRequest) servletRequest);

      // A proxy request never reaches the rest of the filter chain here; producing the response is
      // left to forwardRequest.
      if(httpProxyServerService.isProxyRequest(tid, (HttpServletRequest) servletRequest)) {
        // handle request
        doServerFilter(tid, (HttpServletRequest) servletRequest, (HttpServletResponse)servletResponse);
      } else {
        // it's regular request - so just continue
        filterChain.doFilter(servletRequest, servletResponse);
      }
    } else { // THIS IS TENANT INSTANCE SIDE
      if(httpProxyClientService.isProxyRequest((HttpServletRequest) servletRequest)) {
        doClientFilter((HttpServletRequest) servletRequest, (HttpServletResponse)servletResponse, filterChain);
      } else {
        // just continue
        filterChain.doFilter(servletRequest, servletResponse);
      }
    }
  }

  // PRIVATE

  private void doClientFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
    // Client-side proxy requests are still served by the normal chain. This wrapper only logs and
    // reports a failure, then rethrows it unchanged.
    try {
      filterChain.doFilter(request, response);
      return;
    } catch(Throwable t) {
      alerter.l7info("service.http.proxy.client.filter.failed", Utils.getDescription(t));
      alerter.error(t);
      throw t;
    }
  }

  private void doServerFilter(String tid, HttpServletRequest request, HttpServletResponse response) {

    try {

      // The tenant identifier is set before forwarding and cleared in the finally block even on
      // failure, so a later request does not run under this tenant.
      MultitenancyInfoService.setTenantIdentifier(tid);

      httpProxyServerService.forwardRequest(tid, request, response);

    }catch(Throwable t) {
      alerter.l7error("service.http.proxy.server.filter.failed", tid, Utils.getDescription(t));
      alerter.error(t);
      throw t;
    } finally {
      MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
    }

  }

}
